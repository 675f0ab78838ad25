package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for cocos2d-x's engine activity, which is not rebuilt here: a plain Activity whose
 * frame layout is its content view. No GL surface is made; runOnGLThread runs the task at once.
 */
public class Cocos2dxActivity extends Activity {
	protected FrameLayout framelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		framelayout = new FrameLayout(this);
		setContentView(framelayout);
	}

	/**
	 * Runs at once here, unlike cocos2d-x, which queues the task for the GL thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
