/*
 * Lets the user pick their country from MyProfile.countries and save the choice. The user's
 * country is stored as a string whose second ";"-separated part is a 1-based list index. onCreate
 * turns that into the 0-based flag used to draw the check mark. Each tap moves flag, rebuilds the
 * adapter and sets str_country to ";" plus the 1-based position. Done sends an "updateCountry"
 * intent with the whole profile to HttpConnService as SaveUserProfile, updates the user held in
 * MyProfile and in the user table, broadcasts the same intent and closes the screen.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.syvenia.db.Country;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryList extends Activity{
	
	private ListView listView;
	private LayoutInflater mInflater;
	private List<Map<String,Object>> mData;
	private Button  done;
	private Intent countryAction;
	private Button btn_back;
	
	private UserDao userdao;
	public User u = null;
	/**
	 * 0-based index parsed from the stored country string.
	 */
	private Integer init;
	List<Country> countries;
	private String str_country="";
	/**
	 * 0-based index of the checked row, or -1 when none is checked.
	 */
	private int flag;
	
	
	
	@Override
	protected void onDestroy()
	{
		 super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countrylist);
		u = MyProfile.getInstance().user;
		// "0" or an empty string means no country has been chosen.
		if (u.getCountry().equals("0") || u.getCountry().equals("")  )
		{
			flag = -1;
		}
		else
		{
			// For example ";3" splits into "" and "3", giving init = 2, so the third row is
			// checked.
			String[] arr = u.getCountry().split(";");
			init = Integer.parseInt( arr[1] )- 1;
			flag = init;
			str_country = u.getCountry();
		}
		// Runs before listView is assigned; load looks up the list view by itself.
		load();
		
		
		btn_back = (Button) findViewById(R.id.dec_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 finish();
			}
		});

		listView = (ListView)findViewById(R.id.countrylistview);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 第一个参数为父视图，第二个为子视图，第三个为子视图的位置索引，第四个为子视图的ID
				flag = arg2;
				// Rebuilding the adapter redraws every row, so only the new flag row shows the
				// check.
				load();
				// Scrolls far-down choices into view: tapping position 15 selects row 11, which
				// puts the tapped row four rows below the top.
				if (arg2>10)
				{
					 listView.setSelection(arg2 -4);
				}
				
				// Position 0 gives ";1", which is the same format onCreate parses.
				str_country = ";"+ String.valueOf(arg2+1);
				Map<String, Object> temp = mData.get(arg2);
			}
		});
         
		done = (Button) findViewById(R.id.c_done);
		done.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				try
		        {
				// If no row was tapped, str_country still holds the user's country ("" when
				// there was none, which onCreate reads as no country).
				countryAction = new Intent();
				countryAction.setAction("updateCountry");
				// All profile fields are sent so the saved profile keeps its other values
				// alongside the new country.
				countryAction.putExtra("id", u.getUserId());
				countryAction.putExtra("Displayname", u.getDisplayName());
				countryAction.putExtra("gender", u.getGender());
				countryAction.putExtra("describe", u.getDescribe());
		    	countryAction.putExtra("country",str_country);	
		    	countryAction.putExtra("learn", u.getLearn());
				countryAction.putExtra("speak", u.getSpeak());
				//发服务器
				HttpConnService.getInstance().startCommand(Constants.SaveUserProfile,countryAction);
				//update上下文
				u.setCountry(str_country);
				u.setUserId(u.getUserId());
		    	u.setDescribe(u.getDescribe());
		    	u.setGender(u.getGender());
		    	u.setDisplayName(u.getDisplayName());
				// Updates the shared profile and then the database, so later screens read the new
				// country.
				MyProfile.getInstance().user = u;
				//db
				MyProfile.getInstance().userdao.update(u);
				// The same intent is broadcast so that listeners for "updateCountry" can refresh.
				sendBroadcast(countryAction);
				finish();
				} catch (Exception e) {
			}
		}
		});



	}
	/**
	 * Builds one map with key "c_name" per country, in list order, which is what the stored
	 * 1-based index refers to.
	 */
	private void load()
	{
		 try { 
			countries = MyProfile.getInstance().countries;
			 
			 List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < countries.size(); i++)
				{
						Country cmd = countries.get(i);
						 Map<String, Object> listItem = new HashMap<String, Object>();
						 listItem.put("c_name",  cmd.getCountry_name() );
						 listItems.add(listItem);
				}


			ListView listview = (ListView) findViewById(R.id.countrylistview);
			listview.setAdapter(new MyAdapter(this, listItems));
			  }catch(Exception e){
			    e.printStackTrace();
			  }
		
	}
	/**
	 * Its constructor writes the outer mInflater and mData fields, which onItemClick reads through
	 * mData.
	 */
	private final class MyAdapter extends BaseAdapter{
		 public MyAdapter(Context context, List<Map<String,Object>> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		public Map<String, Object> getItem(int arg0) {
			return mData.get(arg0);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new view for each row.
			View view = mInflater.inflate(R.layout.singleitem,null);
		 
			  ItemViewCache viewCache = new ItemViewCache();  
		    viewCache.mTextView = (TextView) view.findViewById(R.id.tv_country);
	      ImageView img= (ImageView) view.findViewById(R.id.image);
	      String con_name = mData.get(position).get("c_name").toString();
       viewCache.mTextView.setGravity(Gravity.CENTER_VERTICAL);
       viewCache.mTextView.setText(con_name);
		  // Only the row at flag gets btn_check; every other row keeps the image from the layout.
		  if (flag == position)
		  { 
			  Log.v("flagsbl a", String.valueOf(flag) );  	
		      img.setImageResource(R.drawable.btn_check);
		  }

		return view;
	}
	} 
	private static class ItemViewCache
	{
		public TextView mTextView;
	}
	}
