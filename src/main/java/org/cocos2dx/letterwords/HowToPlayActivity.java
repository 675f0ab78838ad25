/*
 * Activity that renders two HTML string resources as how-to-play text and keeps its live instance
 * in a static field so dismiss can close it from elsewhere.
 */
package org.cocos2dx.letterwords;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class HowToPlayActivity extends Activity {
	
	static HowToPlayActivity instance = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_how_to_play);
        TextView tv = (TextView)findViewById(R.id.how_top);
        tv.setText(Html.fromHtml(getString(R.string.how_to_play)));
        TextView tv1 = (TextView)findViewById(R.id.how_bottom);
        tv1.setText(Html.fromHtml(getString(R.string.how_to_play_bottom)));
        instance = this;
    }
	
	public static void dismiss() {
		if (instance != null) {
			instance.finish();
		}
	}
	
	@Override
	public void finish() {
		// Cleared before finishing so a later dismiss finds no instance and does nothing.
		instance = null;
		super.finish();
	}
}
