/*
 * Lets the user pick a gender from a two-row list and saves the choice. onCreate turns the shared
 * MyProfile user's gender code into a row index in cur_pos, and genderAdapter reads that index to
 * draw the checkmark. A row click turns the row back into a gender code and writes it through the
 * profile's userdao. It then broadcasts "sendgender" and sends the whole profile to
 * HttpConnService as a Constants.SaveUserProfile command.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;

import java.util.HashMap;

public class SetGender extends Activity{
	private Button btn_back;
	private ListView listView;
	/**
	 * Row index of the current gender: 0 for Male, 1 for Female, -1 when unset; genderAdapter
	 * compares each position with it.
	 */
	private int cur_pos;
	private String[] texts = {"Male","Female"};
	/**
	 * Gender code sent on save: 1 for Male, 2 for Female, the same codes onCreate reads.
	 */
	private int sex;
	private String notifyName = "updategender";
	
	@Override
	protected void onDestroy() {
		// A MyActivity whose notify map holds only "NotifyName" = "updategender" is passed to
		// removeActivity.
		MyActivity notify = new MyActivity();
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("NotifyName", notifyName);
        notify.notify = param;
		
        HttpConnService.getInstance().removeActivity(notify);
		super.onDestroy();
	}
	
	public User u;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setgender);
		u=MyProfile.getInstance().user;
		// Code 1 gives row 0 and code 2 gives row 1; code 0 gives -1, which matches no position,
		// so no row is checked.
		if(u.getGender()==1){
			cur_pos=0;
		}else if(u.getGender()==2){
			cur_pos=1;
		}else if(u.getGender()==0){
			cur_pos=-1;
		}
		
		btn_back = (Button)findViewById(R.id.setgender_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.genderListview);
		listView.setAdapter(new genderAdapter(getBaseContext()));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				u.getUserId();
				
				// arg2 is the clicked row, so clicking row 1 sets cur_pos to 1 and sex to 2.
				cur_pos = arg2;
				String s = texts[arg2];
				if (arg2==0) {
					sex=1;
				} else if (arg2 == 1) {
					sex= 2;
				}
				u.setUserId(u.getUserId());
				u.setGender(sex);
				u.setDescribe(u.getDescribe());
				u.setDisplayName(u.getDisplayName());
				u.setCountry(u.getCountry());
				u.setLearn(u.getLearn());
				u.setSpeak(u.getSpeak());
				MyProfile.getInstance().userdao.update(u);
				
				finish();
				Intent intent1 = new Intent();
				intent1.setAction("sendgender");
				// This broadcast carries the row index (0 or 1), not the gender code sent to the
				// server below.
				intent1.putExtra("gender", cur_pos);				
				getBaseContext().sendBroadcast(intent1);
				finish();
				
				Intent intent2 = new Intent();
				intent2.putExtra("id", u.getUserId());
				intent2.putExtra("Displayname", u.getDisplayName());
				intent2.putExtra("gender", sex);
				intent2.putExtra("describe", u.getDescribe());
				intent2.putExtra("country", u.getCountry());
				intent2.putExtra("learn", u.getLearn());
				intent2.putExtra("speak", u.getSpeak());
				
				// The save command receives every profile field from u, with the gender given as
				// the code in sex.
				HttpConnService.getInstance().startCommand(Constants.SaveUserProfile, intent2);
			}
		});
		
		
	}
	
	
	private class genderAdapter extends BaseAdapter{
		private Context mContext;
		
		public genderAdapter(Context context){
			mContext = context;
		}

		@Override
		public int getCount() {
			// The list always has two rows, and getView takes their labels from string resources,
			// not from texts.
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.genderitems, null);
			ItemViewCache viewCache = new ItemViewCache();
			viewCache.mTextView = (TextView)view.findViewById(R.id.gendertext);
			ImageView img = (ImageView)view.findViewById(R.id.image);
			switch(position){
			case 0:
				viewCache.mTextView.setText(R.string.male);
				break;
			case 1:
				viewCache.mTextView.setText(R.string.female);
				break;
			default:
				break;
			
			}
			// Only the row equal to cur_pos gets the check image.
			if(position == cur_pos)
				img.setImageResource(R.drawable.btn_check);
			return view;
		}
		
	}	
	
	private static class ItemViewCache{
		public TextView mTextView;

	}
}
