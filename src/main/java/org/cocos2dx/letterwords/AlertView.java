/*
 * Shows an alert as an overlay inside a FrameLayout and reports which button was pressed. The
 * constructor inflates the dialog layout once, adds it hidden to the container and loads slide-in
 * and slide-out animations; show fills it from a parsed AlertProtocol, rebuilds the extra buttons
 * and slides the center panel in. A button click starts the slide-out, builds the reply JSON from
 * the stored protocol and hands it to the subclass through onAlertViewButtonClick. The root view's
 * visibility is the shared flag that isShowing and destory read.
 */
package org.cocos2dx.letterwords;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AlertView implements View.OnClickListener {

	private Context context = null;
	private View view = null;
	private AlertProtocol ap;
	private Animation inAnim = null, outAnim = null;
	private Button cancelButton;
	private LinearLayout btnLayout;
	private TextView messageView;
	private TextView titleView;
	private View centerView = null;
	
	public AlertView(FrameLayout fl) {
		context = fl.getContext();
		view = View.inflate(context, R.layout.layout_dialog, null);
		// A clickable root keeps taps on the backdrop from reaching views beneath; onClick acts
		// only on Button views.
		view.setOnClickListener(this);
		
		centerView = view.findViewById(R.id.center_layout);
		messageView = (TextView)view.findViewById(R.id.message);
		titleView = (TextView)view.findViewById(R.id.title);
		cancelButton = (Button)view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		
		btnLayout = (LinearLayout)view.findViewById(R.id.btn_layout);
		
		view.setVisibility(View.GONE);
		// Ends INVISIBLE, which isShowing and destory treat as not showing.
		view.setVisibility(View.INVISIBLE);
		
		fl.addView(view);
		
		inAnim = AnimationUtils.loadAnimation(context, R.anim.slip_from_bottom_in);
		inAnim.setAnimationListener(new Animation.AnimationListener(){
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		outAnim = AnimationUtils.loadAnimation(context, R.anim.slip_from_bottom_out);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			// Hiding only after the slide-out ends lets the animation play; the extra buttons are
			// cleared here and rebuilt on the next show.
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				btnLayout.removeAllViews();
			}
		});
	}
	
	public abstract void onAlertViewButtonClick(String response);
	
	/**
	 * Each call replaces ap, so a reply refers to the most recently shown protocol.
	 */
	public void show(String protocol) {
		ap = AlertProtocol.parseProtocol(context, protocol);
		titleView.setText(ap.title);
		messageView.setText(ap.message);
		cancelButton.setVisibility(ap.cancelButton == null ? View.GONE : View.VISIBLE);
		if (ap.cancelButton != null) {
			cancelButton.setText(ap.cancelButton.title);
			// The tag holds the sender's index, read back as an Integer in onClick.
			cancelButton.setTag(ap.cancelButton.index);
		}
		// Clears buttons from an earlier show in case its slide-out has not yet removed them.
		btnLayout.removeAllViews();
		if (ap.btns.size() > 0) {
			for (int i = 0; i < ap.btns.size(); ++i) {
				AlertProtocol.Btn b = ap.btns.get(i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    	    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 10;
				Button btn = new Button(context);
				btn.setBackgroundResource(R.drawable.ok_btn);
				btn.setLayoutParams(lp);
				btn.setText(b.title);
				btn.setTag(b.index);
				btn.setOnClickListener(this);
				btnLayout.addView(btn);
			}
		}
		view.setVisibility(View.VISIBLE);
		centerView.startAnimation(inAnim);
	}

	/**
	 * Starts the slide-out only while visible, so calls while hidden do nothing; the view stays
	 * VISIBLE until the animation ends.
	 */
	public void destory() {
		if (view.getVisibility() == View.VISIBLE) {
			centerView.startAnimation(outAnim);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			destory();
			// The reply uses the index from the tag, not the button's position in the layout.
			String protocol = ap.responseProtocol((Integer)v.getTag());
			onAlertViewButtonClick(protocol);
		}
	}
	
	public boolean isShowing() {
		return view.getVisibility() == View.VISIBLE;
	}
	
}
