/*
 * Displays the loading layout and schedules its own finish on a Handler tied to the main thread.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the progress bar over the screen that started it while that screen's request runs.
 * Nothing else closes it, so it closes itself after a short delay.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		Handler handler = new Handler();
		// Finishes after 2500 ms whether or not the request is done; a back press before then
		// closes it sooner.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 2500);
	}

}
