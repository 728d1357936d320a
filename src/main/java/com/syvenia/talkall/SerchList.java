/*
 * Works as a hub for the search options: the methods that take a View each open one search screen,
 * and the back button broadcasts "UPdateall" before closing. The nearby search first checks that
 * network location is enabled.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SerchList extends Activity {
	private Button back;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.serchlist);
		back =(Button)findViewById(R.id.serch_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "UPdateall" goes out before finish(); SerchView broadcasts the same action after
				// it stores a contact.
				Intent mIntent = new Intent("UPdateall");
				sendBroadcast(mIntent);
				finish();
			}
		});

	}
	public void serch (View view){
		Intent intent =new Intent(this,Serch.class);
		startActivity(intent);
		
	}

	public void serch1 (View view){
		Intent intent =new Intent(this,Serch1.class);
		startActivity(intent);
		
	}
	public void serch2 (View view){
		Intent intent =new Intent(this,Serch2.class);
		startActivity(intent);
		
	}
	public void serch3(View view){
		// Only the network provider is checked, so having GPS on by itself still leads to a short
		// toast and the system location settings screen.
		LocationManager locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// nearby search needs network location; otherwise send the user to the location settings
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			Toast.makeText(SerchList.this, R.string.location_denied_str, Toast.LENGTH_SHORT).show();
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}else{
			Intent intent =new Intent(SerchList.this,NearMembers.class);
	     startActivity(intent);
		 }
		
		
	}
}
