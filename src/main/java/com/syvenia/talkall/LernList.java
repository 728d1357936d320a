/*
 * Shows the languages in MyProfile.speaks as a multi-select list for choosing which languages to
 * learn, starting from the positions in the "flagcount-learn" extra. Each tap toggles isSelected
 * and the shared selection list, then rebuilds the adapter. Done turns the selection into a learn
 * string of 1-based indices and sends it with the rest of the profile as a
 * Constants.SaveUserProfile command. It then stores the user through the DAO and broadcasts
 * "updateLern" with the positions and a comma-joined list of names.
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
import com.syvenia.db.Speak;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LernList extends Activity {

	private ListView listView;// 要处理的列表
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;
	private User user;
	/**
	 * Keyed by list position with one entry per language. load fills every key, so get finds an
	 * entry for each listed row.
	 */
	private HashMap<Integer, Boolean> isSelected;// 用来存放语言哪些选中，那些不选中，用map保存
	/**
	 * Built as ";"-prefixed 1-based indices, or "0" when nothing is chosen.
	 */
	private String str_speak = "";// 存放希望学习的语言
	private Button back, done;
	private UserDao userdao;
	List<Integer> flaglist;
	List<Speak> speaks;
	List<Integer> speakscount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lernlist);

		isSelected = new HashMap<Integer, Boolean>();
		speakscount = new ArrayList<Integer>();
		speaks = new ArrayList<Speak>();
		user = MyProfile.getInstance().user;// 上下文保存用户的基本信息
		flaglist = new ArrayList<Integer>();
		flaglist = getIntent().getIntegerArrayListExtra("flagcount-learn");
		// speakscount and flaglist become the same list object. Taps therefore change both, and
		// load() re-marks checks from the current selection.
		speakscount = flaglist;
		back = (Button) findViewById(R.id.dec_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LernList.this.finish();
			}
		});

		load();// 语言列表加载

		// 监听列表是否有选中项
		listView = (ListView) findViewById(R.id.lernlistview);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isSelected.get(position)) {
					isSelected.put(position, false);
					// Boxing makes remove(Object) drop that value. remove(int) would drop by index
					// instead, e.g. value 5 from [2,5].
					Integer intObject = new Integer(position);
					speakscount.remove(intObject);
				} else {
					isSelected.put(position, true);
					speakscount.add(position);
				}
				// Rebuilds the adapter so that the check icons are redrawn.
				load();
				// For rows past 10, scrolls so that four rows show above the clicked one, e.g.
				// clicking 15 puts row 11 at the top.
				if (position > 10) {
					listView.setSelection(position - 4);
				}
			}
		});
		done = (Button) findViewById(R.id.c_done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These setters write back each field's own value, leaving the user unchanged
				// apart from learn.
				user.setCountry(user.getCountry());
				user.setUserId(user.getUserId());
				user.setDescribe(user.getDescribe());
				user.setGender(user.getGender());
				user.setDisplayName(user.getDisplayName());
				user.setSpeak(user.getSpeak());// 设置母语
				// Each position becomes ";" plus position+1, e.g. positions [0,3] give ";1;4".
				if (speakscount.size() == 0) {
					str_speak = "0";
				} else {
					for (int i = 0; i < speakscount.size(); i++) {
						int int_str = (speakscount.get(i)) + 1;
						str_speak = str_speak + ";" + int_str;
					}
				}
				user.setLearn(str_speak);// 设置希望学习的语言
				// 发送保存用户资料的命令
				Intent sendLearnIntent = new Intent();
				sendLearnIntent.setAction("sendNewDisplayname");
				sendLearnIntent.putExtra("id", user.getUserId());
				sendLearnIntent.putExtra("Displayname", user.getDisplayName());
				sendLearnIntent.putExtra("gender", user.getGender());
				sendLearnIntent.putExtra("describe", user.getDescribe());
				sendLearnIntent.putExtra("country", user.getCountry());
				sendLearnIntent.putExtra("learn", str_speak);
				sendLearnIntent.putExtra("speak", user.getSpeak());
				HttpConnService.getInstance().startCommand(
						Constants.SaveUserProfile, sendLearnIntent);
				MyProfile.getInstance().userdao.update(user);
				// 点击完成发送更新学习语言的广播
				Intent intent8 = new Intent();
				String initlearn;
				String speak_tv = "";
				String learnstr = user.getLearn();// 用户希望学习的语言
				// Turns the string back into names. ";1;4" splits into "", "1" and "4", so the
				// loop reads arr[i+1], subtracts 1 to index speaks, and trims the trailing comma.
				if (!learnstr.equals("0")) {
					String arr[] = learnstr.split(";");
					 String last1 = null;
					for (int i = 0; i < arr.length - 1; i++) {
						int index = Integer.parseInt(arr[i + 1]) - 1;
						speak_tv = speak_tv
								+ MyProfile.getInstance().speaks.get(index)
										.getSpeak_name() + ",";
						last1 = speak_tv.substring(0, speak_tv.length() - 1);
					}
					initlearn = last1;
				} else {
					initlearn = "";
				}
				intent8.setAction("updateLern");
				// The list came from getIntegerArrayListExtra, which returns an ArrayList, so the
				// cast holds.
				intent8.putIntegerArrayListExtra("lern",
						(ArrayList<Integer>) speakscount);
				intent8.putExtra("lerns", initlearn);
				sendBroadcast(intent8);
				LernList.this.finish();
			}
		});
	}

	/**
	 * Resets every row to unselected, re-marks the positions in flaglist and sets a fresh adapter
	 * of name maps. Any exception is printed and the list is left as it was.
	 */
	private void load() {
		try {
			speaks = MyProfile.getInstance().speaks;
			for (int i = 0; i < speaks.size(); i++) {// 初始化状态全为0,未选中状态
				isSelected.put(i, false);
			}
			for (int i = 0; i < flaglist.size(); i++) {// 恢复之前保存的状态，将我之前选中的内容改成选中状态
				int position = flaglist.get(i);
				isSelected.put(position, true);
			}
			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < speaks.size(); i++) {
				Speak aSpeak = speaks.get(i);
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("c_name", aSpeak.getSpeak_name());// 将语言的名字放入集合中
				listItems.add(listItem);
			}
			ListView listview = (ListView) findViewById(R.id.lernlistview);
			listview.setAdapter(new MyAdapter(this, listItems));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyAdapter extends BaseAdapter {

		/**
		 * Writes the activity's mInflater and mData fields, so getView reads the data of the
		 * newest adapter.
		 */
		public MyAdapter(Context context, List<Map<String, Object>> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;

		}

		@Override
		public int getCount() {

			return mData.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on each call and convertView is ignored, so the check
			// icon only has to be set on selected rows.
			convertView = mInflater.inflate(R.layout.singleitem, null);
			ItemViewCache viewCache = new ItemViewCache();
			viewCache.mTextView = (TextView) convertView
					.findViewById(R.id.tv_country);
			ImageView img = (ImageView) convertView.findViewById(R.id.image);
			String con_name = (mData.get(position).get("c_name")).toString();
			viewCache.mTextView.setText(con_name); // 将言语名称添加到列表中
			
			if (isSelected.get(position)) {
				img.setImageResource(R.drawable.btn_check);
			}
			
			return convertView;
		}
	}

	private static class ItemViewCache {
		public TextView mTextView;
	}
}
