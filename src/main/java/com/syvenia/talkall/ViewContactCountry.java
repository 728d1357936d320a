/*
 * Shows a contact's country screen for the friend id in the "friendId" extra, looking the friend
 * up through FriendDao; the back button finishes the activity.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

public class ViewContactCountry extends Activity {

	private Button btn;
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_country);

		String friendId = getIntent().getStringExtra("friendId");
		checkContactCountry(friendId);
		
		btn = (Button) findViewById(R.id.vci_back_btn);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

	}

	public void checkContactCountry(String friendId) {
		FriendDao fd = new FriendDao(getBaseContext());
		// Takes the first Friend the DAO returns for the id; an empty result makes get(0) throw
		// IndexOutOfBoundsException, which ends onCreate.
		Friend f = fd.getFriendByID(friendId).get(0);
		f.getCountry();
		tv = (TextView) findViewById(R.id.c_tv);
	}
	
}
