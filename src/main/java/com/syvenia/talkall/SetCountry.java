/*
 * Shows the current user's country name and opens CountryList to change it. A receiver registered
 * in onCreate and removed in onDestroy listens for "updateCountry"; when it arrives, the label is
 * refreshed from the stored User and the screen closes.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvenia.db.User;

public class SetCountry extends Activity{
	private Button back;
	private TextView tv;
	private String country;
	private User u;
	
	/**
	 * On "updateCountry" the label is refreshed before finish(), so the screen shows the new value
	 * as it closes.
	 */
	private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("updateCountry")) {
				settext();
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.country);
		registerBroadcastReceiver();
		u = MyProfile.getInstance().user;
		
		back = (Button)findViewById(R.id.dec_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
				
			}
		});
		settext();
	}
	 private void registerBroadcastReceiver() {
	        IntentFilter myIntentFilter = new IntentFilter();     
	        myIntentFilter.addAction("updateCountry"); 
	        registerReceiver(mBroadcastReceiver, myIntentFilter); 
	    }
	/**
	 * u is the User captured in onCreate, so the label reflects only changes made to that same
	 * object.
	 */
	private void settext (){
		try{
			// An exception from getCountry is caught, leaving country at its previous value, which
			// is null on the first call.
			country=u.getCountry();
		}catch(Exception e){
			
		}
		tv= (TextView)findViewById(R.id.c_tv);
		
		if(country.equals("0") ||  country.equals("") ){
			tv.setText("");
			Log.v("country", "shibushizheli?");
		}else{
			
		// Same format as the profile screen: c[1] is a 1-based index, so ";3" shows
		// countries.get(2).
		String c[] = country.split(";");
		Log.v("country", "shibushizheli?" + "--------====");
		tv.setText(MyProfile.getInstance().countries.get(Integer.parseInt(c[1])-1).getCountry_name());

		
		}
	}
	
	
	public void btn_setCountry(View view){
		Intent cl_intent = new Intent(this,CountryList.class);
		startActivity(cl_intent);
	}
	
	
	
	
	

}
