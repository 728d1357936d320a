package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the videochat layout and nothing more.
 */
public class VideoChat extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videochat);
	}
}
