/*
 * Shows main_tab_friends; btn_shake(View), public with the signature a layout onClick handler
 * needs, starts ShakeActivity.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Movie extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_friends);
	}

	public void btn_shake(View v)

	{
		Intent intent = new Intent(Movie.this, ShakeActivity.class);
		startActivity(intent);
	}

}
