/*
 * Lists the languages named in the user's learn string and opens LernList to edit them. onCreate
 * parses the semicolon-separated learn string into zero-based positions in MyProfile's speaks list
 * and gathers the matching Speak entries. load() passes their names to MyAdapter. edit hands the
 * same positions to LernList, and an "updateLern" broadcast closes this screen. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.db.Speak;
import com.syvenia.db.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetLern extends Activity {
	private User user;
	private Button back;
	private String str_learn;
	List<Speak> s_speaks;
	List<Speak> speaks;

	/**
	 * Zero-based positions in MyProfile's speaks list, parsed from the learn string and handed to
	 * LernList by edit.
	 */
	List<Integer> speakscount1;
	List<Integer> speakscount;
	private LayoutInflater mInflater;
	/**
	 * The MyAdapter constructor sets this field, and getCount and getView read it back, so the
	 * most recently built adapter's data is what they use.
	 */
	private List<Map<String, Object>> mData;

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lern);

		user = MyProfile.getInstance().user;
		speakscount1 = new ArrayList<Integer>();
		registerBroadcastReceiver();
		back = (Button) findViewById(R.id.spe_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		s_speaks = new ArrayList<Speak>();
		speaks = MyProfile.getInstance().speaks;

		str_learn = user.getLearn();
		// The loop reads arr[i + 1] and skips the first piece: ";3;5" splits into "", "3", "5",
		// which give positions 2 and 4. A non-numeric piece throws NumberFormatException, and a
		// position past the end of speaks throws at get.
		String[] arr = str_learn.split(";");
		for (int i = 0; i < arr.length - 1; i++) {
			int index = Integer.parseInt(arr[i + 1]) - 1;
			speakscount1.add(index);
			Log.v("speakscount---setspeak", speakscount1 + "");
		}
		for (int i = 0; i < speakscount1.size(); i++) {
			int index = speakscount1.get(i);
			Speak aspeak = speaks.get(index);
			s_speaks.add(aspeak);
			// Each pass rebuilds the adapter from the entries gathered so far, so the last pass
			// shows all of them.
			load();
		}
	}

	private void load() {

		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s_speaks.size(); i++) {
			Speak aSpeak = s_speaks.get(i);
			Map<String, Object> listItem = new HashMap<String, Object>();

			// getView reads this "c_name" key back to label the row.
			listItem.put("c_name", aSpeak.getSpeak_name());
			listItems.add(listItem);
		}
		ListView listview = (ListView) findViewById(R.id.lernlistview);
		listview.setAdapter(new MyAdapter(this, listItems));

	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "updateLern" is registered, so any intent that reaches here closes the screen
			// once LernList's change is broadcast.
			if (intent.getAction().equals("updateLern")) {
				finish();
			}

		}
	};

	public void edit(View v) {

		Intent intent = new Intent(this, LernList.class);
		// The cast holds because onCreate creates speakscount1 as an ArrayList.
		intent.putIntegerArrayListExtra("flagcount-learn",
				(ArrayList<Integer>) speakscount1);

		this.startActivity(intent);

	}

	private void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();

		myIntentFilter.addAction("updateLern");

		registerReceiver(mBroadcastReceiver, myIntentFilter);

	}

	private static class ItemViewCache {
		public TextView mTextView;

	}

	public class MyAdapter extends BaseAdapter {

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;

		}

		@Override
		public int getCount() {
			return mData.size();

		}

		@Override
		public Map<String, Object> getItem(int arg0) {
			return mData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = mInflater.inflate(R.layout.singleitem, null);
			ItemViewCache viewCache = new ItemViewCache();
			viewCache.mTextView = (TextView) view
					.findViewById(R.id.tv_country);
			String con_name = mData.get(position).get("c_name").toString();
			viewCache.mTextView.setText(con_name);

			return view;
		}

	}

}
