/*
 * Shows the static friends-tab layout and adds no behavior of its own.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;

public class Friends extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_friends);
	}

	
}
