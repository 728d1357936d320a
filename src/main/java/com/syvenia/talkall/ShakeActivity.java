/*
 * Shows the shake layout and nothing else; it holds no state and handles no input.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;

public class ShakeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_activity);
	}

}
