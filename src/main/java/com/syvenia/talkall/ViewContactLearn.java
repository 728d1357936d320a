/*
 * Lists the languages a friend is learning. onCreate reads the "friendId" extra, and
 * checkContactLearn loads the first matching Friend. It turns each ";"-separated 1-based code
 * after the first field into a name from MyProfile's speaks list and shows the names joined by
 * commas.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

import java.util.List;

public class ViewContactLearn extends Activity{
	private Button btn;
	/**
	 * Being a field, this keeps growing if checkContactLearn runs more than once on the same
	 * instance.
	 */
	private String learn_tv = "";
	private TextView tv;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_learn);
		String friendId = getIntent().getStringExtra("friendId");
		checkContactLearn(friendId);
		btn = (Button)findViewById(R.id.vci_back_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
		    	finish();//返回原来Activity
			}
		});
	}
	
	public void checkContactLearn(String friendId){
		FriendDao fd = new FriendDao(getBaseContext());
		List<Friend> list = fd.getFriendByID(friendId);
		Friend f = list.get(0);
		String learn = f.getLearn();
		tv = (TextView)findViewById(R.id.c_tv);
		// Only "0" counts as no data. An empty string splits into one field, so the loop is
		// skipped and last stays null.
		if(!learn.equals("0")){
			String[] arr = learn.split(";");
			String last=null;
			for(int i=0;i<arr.length-1;i++){
				int index = Integer.parseInt(arr[i+1])-1;
				learn_tv = learn_tv+MyProfile.getInstance().speaks.get(index).getSpeak_name()+",";
				last=learn_tv.substring(0,learn_tv.length()-1);
			}	
			tv.setText(last);
		}else{
			tv.setText("");
		}
	}
	
}
