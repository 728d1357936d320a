/*
 * Screen for reporting a friend, given in the "friendid" extra, with one of five reasons. Each
 * reason_N handler records its index, enables sending, shows only its own check image and turns
 * the send text blue. Send uploads the friend id and the chosen index through
 * HttpConnService.upLoadAbuse, then closes the screen after 2.5 seconds.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ReportDetil extends Activity {
	Button back;
	Button send;
	String friendid;
	
	/**
	 * Reason index from 0 to 4, set by the reason_N handlers and sent as is.
	 */
	int index;
	/**
	 * Until a reason is chosen, Send does nothing.
	 */
	Boolean isClicked = false;
	
	ImageView image0;
	ImageView image1;
	ImageView image2;
	ImageView image3;
	ImageView image4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportdetil);
		image0 = (ImageView) findViewById(R.id.imageView0);
		image1 = (ImageView) findViewById(R.id.imageView1);
		image2 = (ImageView) findViewById(R.id.imageView2);
		image3 = (ImageView) findViewById(R.id.imageView3);
		image4 = (ImageView) findViewById(R.id.imageView4);
		
		friendid = getIntent().getStringExtra("friendid");
		
		back = (Button) findViewById(R.id.vci_back_btn);
		send = (Button) findViewById(R.id.send);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClicked){
					// Cleared before the upload so that more taps during the 2.5 s wait do not
					// send the report again.
					isClicked = false;
					HttpConnService.upLoadAbuse(friendid, index);
					Handler handler = new Handler();
					// The Handler is created on the UI thread, so finish runs there 2500 ms later.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							finish();
						}
					}, 2500);
				}
			}
		});
		
	}
	
	/**
	 * The single View parameter matches the android:onClick handler signature; each handler shows
	 * one check image and hides the other four, so only one reason appears selected.
	 */
	public void reason_0(View v){
		index = 0;
		isClicked = true;
		image0.setVisibility(View.VISIBLE);
		image1.setVisibility(View.INVISIBLE);
		image2.setVisibility(View.INVISIBLE);
		image3.setVisibility(View.INVISIBLE);
		image4.setVisibility(View.INVISIBLE);
		
		send.setTextColor(Color.BLUE);
	}
	
	public void reason_1(View v){
		index = 1;
		isClicked = true;
		image0.setVisibility(View.INVISIBLE);
		image1.setVisibility(View.VISIBLE);
		image2.setVisibility(View.INVISIBLE);
		image3.setVisibility(View.INVISIBLE);
		image4.setVisibility(View.INVISIBLE);
		
		send.setTextColor(Color.BLUE);
	}
	
	public void reason_2(View v){
		index = 2;
		isClicked = true;
		image0.setVisibility(View.INVISIBLE);
		image1.setVisibility(View.INVISIBLE);
		image2.setVisibility(View.VISIBLE);
		image3.setVisibility(View.INVISIBLE);
		image4.setVisibility(View.INVISIBLE);
		send.setTextColor(Color.BLUE);
	}
	
	public void reason_3(View v){
		index = 3;
		isClicked = true;
		image0.setVisibility(View.INVISIBLE);
		image1.setVisibility(View.INVISIBLE);
		image2.setVisibility(View.INVISIBLE);
		image3.setVisibility(View.VISIBLE);
		image4.setVisibility(View.INVISIBLE);
		send.setTextColor(Color.BLUE);
	}
	
	public void reason_4(View v){
		index = 4;
		isClicked = true;
		image0.setVisibility(View.INVISIBLE);
		image1.setVisibility(View.INVISIBLE);
		image2.setVisibility(View.INVISIBLE);
		image3.setVisibility(View.INVISIBLE);
		image4.setVisibility(View.VISIBLE);
		send.setTextColor(Color.BLUE);
	}

}
