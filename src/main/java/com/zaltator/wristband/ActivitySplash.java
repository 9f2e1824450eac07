/*
 * Shows the splash layout, then the handler runs startMain after SPLASH_DELAY (1500 ms). startMain
 * opens ActivityMain and finishes this screen, so back never returns to it. onDestroy removes the
 * pending runnable.
 */
package com.zaltator.wristband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Launcher: shows the splash image for a moment, then opens ActivityMain and closes itself.
 */
public class ActivitySplash extends Activity {
	private final String TAG = ActivitySplash.class.getSimpleName();
	/** 启动画面显示时长(毫秒) */
	private static final int SPLASH_DELAY = 1500;

	/**
	 * Built with the activity on the main thread, so startMain runs there. postDelayed and
	 * removeCallbacks must get the same handler and runnable for the cancel to match.
	 */
	private Handler handler = new Handler();

	private Runnable startMain = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "start ActivityMain");
			startActivity(new Intent(ActivitySplash.this, ActivityMain.class));
			// Finishing here keeps the splash out of the back stack once the home screen is shown.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.postDelayed(startMain, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early (back key) must not open the home screen afterwards.
		handler.removeCallbacks(startMain);
	}
}
