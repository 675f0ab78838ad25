/*
 * Shows the how-to-play text as an overlay inside a given FrameLayout, inflating a fresh copy on
 * each show.
 */
package org.cocos2dx.letterwords;

import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class HowToPlayView {
	View view = null;
	
	FrameLayout fl = null;
	
	public HowToPlayView(FrameLayout fl) {
		this.fl = fl;
	}
	
	public void show() {
		// Removes the copy added by an earlier show, so repeated calls leave a single overlay.
		fl.removeView(view);
		view = View.inflate(fl.getContext(), R.layout.layout_how_to_play, null);
		TextView tv = (TextView)view.findViewById(R.id.how_top);
		tv.setText(Html.fromHtml(fl.getContext().getString(R.string.how_to_play)));
		TextView tv1 = (TextView)view.findViewById(R.id.how_bottom);
		tv1.setText(Html.fromHtml(fl.getContext().getString(R.string.how_to_play_bottom)));
		fl.addView(view);
	}
	
	public void dismiss() {
		fl.removeView(view);
	}
	
	
}
