/*
 * Lets the user pick the languages they speak from MyProfile's speak list, with rows preselected
 * from the "flagcount" extra of 0-based positions. A row tap toggles its flag in isSelected and
 * its position in the shared selection list, then load() rebuilds the adapter so the check marks
 * redraw. Done encodes the selection as a ";"-prefixed string of 1-based ids and saves it through
 * HttpConnService and the user DAO. It then broadcasts "updateSpeak" with both the position list
 * and a comma-joined name string, and finishes.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeakList extends Activity{

	private Button back;
	private Button done;
	private ListView listView;
	private List<Map<String, Object>> mData;
	/**
	 * Position to whether that row is checked; load() puts one entry per speak, so getView and the
	 * click handler can unbox without meeting null.
	 */
	private HashMap<Integer,Boolean> isSelected;	
	private LayoutInflater mInflater;
	public User u = null;
	/**
	 * 0-based positions of the selected rows: the preselected ones first, then taps in order.
	 */
	List<Integer> speakscount;
	List<Speak> speaks;
	List<Integer> flaglist;
	private String str_speak ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            setContentView(R.layout.speaklist);
            isSelected = new HashMap<Integer, Boolean>();
            speakscount = new ArrayList<Integer>();
            flaglist = new ArrayList<Integer>();
            speaks = new ArrayList<Speak>();
            u = MyProfile.getInstance().user;
            flaglist = getIntent().getIntegerArrayListExtra("flagcount");
            // Both fields now refer to one list object, so taps that add to or remove from
            // speakscount are also seen by load() when it re-reads flaglist to redraw the check
            // marks.
            speakscount = flaglist;
            Log.v("flaglist--listspeak",""+flaglist);
            
            back = (Button)findViewById(R.id.dec_back_btn);
            back.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					finish();
				}
            	
            });
            load();
           
            listView = (ListView)findViewById(R.id.speaklistview);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	
                	// Unboxing relies on load() having put an entry for every position.
                	if(isSelected.get(position)){
                		isSelected.put(position, false);
                		// Boxing makes remove() drop the element equal to this position rather
                		// than the element at this index; with [3, 0] and a tap on row 0, removing
                		// by index 0 would drop the 3 instead.
                		Integer intObject = new Integer(position);
                		speakscount.remove(intObject);
                	}
                	
                	else {
                		isSelected.put(position, true);
                		speakscount.add(position);
                	}
                	Log.v("dianji meiy ",""+speakscount);
                	// load() installs a new adapter, which returns the list to its top.
                	load();
                	// For a tap far down the list, this scrolls back to five rows above the tapped
                	// row.
                	if (position > 10) {
                		listView.setSelection(position-5);
                	}
                }
            });
            
		    done = (Button)findViewById(R.id.c_done);
		    done.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					u.setCountry(u.getCountry());
					u.setUserId(u.getUserId());
					u.setDescribe(u.getDescribe());
					u.setGender(u.getGender());
					u.setDisplayName(u.getDisplayName());
					u.setLearn(u.getLearn());
					// "0" means nothing selected, otherwise ";"-prefixed 1-based speak ids
					if(speakscount.size() ==0) str_speak ="0";
					else {
						for(int i=0;i<speakscount.size();i++){
						int int_str  = speakscount.get(i);
						int_str+=1;
						str_speak = str_speak+";"+int_str;
					}
					}
					u.setSpeak(str_speak);
					Log.v("\u201d\u00d4\u2014\u2018\u0192\u0192\u00bf\u00d4\u00b5\u0192U \u220f\u00b8\u2013\u00ac\u00a1\u00c0\u00b5\u0192",""+u);
					 Intent sendSpeakIntent = new Intent();
			         sendSpeakIntent.setAction("sendNewDisplayname");
			         sendSpeakIntent.putExtra("id", u.getUserId());
			         sendSpeakIntent.putExtra("Displayname", u.getDisplayName());
			         sendSpeakIntent.putExtra("gender", u.getGender());
			         sendSpeakIntent.putExtra("describe", u.getDescribe());
			         sendSpeakIntent.putExtra("country", u.getCountry());
			         sendSpeakIntent.putExtra("learn", u.getLearn());
			         sendSpeakIntent.putExtra("speak", str_speak);
			         HttpConnService.getInstance().startCommand(Constants.SaveUserProfile, sendSpeakIntent);
					 MyProfile.getInstance().userdao.update(u);
					 Intent intent8 = new Intent();
				     String speak_tv = "";
				     String initspeak ="";
				     String speakstr = u.getSpeak();
				     if(!speakstr.equals("0")){
					 // Splitting ";1;3" yields ["", "1", "3"], where the first piece is the empty
					 // text before the leading ";". The loop therefore reads arr[i+1] and runs
					 // length-1 times, turning each id back into a 0-based index into MyProfile's
					 // speaks.
					 String[] arr=speakstr.split(";");
					 String last1 = null;
					 for(int i=0;i<(arr.length)-1;i++){
						int index =Integer.parseInt(arr[i+1])-1;
						speak_tv += MyProfile.getInstance().speaks.get(index).getSpeak_name()+",";
						// last1 drops the trailing comma, so "A,B," becomes "A,B"; when the string
						// is "0" the loop never runs and initspeak stays "".
						last1 = speak_tv.substring(0, speak_tv.length()-1);
					 }
					initspeak = last1;
					}
					intent8.setAction("updateSpeak");
					// The cast holds when flaglist is the ArrayList returned by
					// getIntegerArrayListExtra.
					intent8.putIntegerArrayListExtra("speak", (ArrayList<Integer>) speakscount);
					Log.v("\u221e\u2022\u201d\u00a5 \u00c0\u00bf\u00b5\u2022\u00b5\u0192SPEAK",initspeak);
					intent8.putExtra("speaks", initspeak);
					SpeakList.this.sendBroadcast(intent8);
					Log.v("speaklist\u2211\u00a2\u00c0\u00d5\u03c0\u201e\u2264\u2022\u221a\u00aa","------");
					finish();
				}
	      });
            
			
	}
	/**
	 * Resets every row to unchecked, rechecks each position in flaglist, then builds one map per
	 * speak with its name under "c_name" and installs a new MyAdapter. Any exception is printed,
	 * and the current adapter stays in place.
	 */
	private void load(){
		try{
    	speaks =  MyProfile.getInstance().speaks;
    	for (int i=0;i<speaks.size();i++){
    		isSelected.put(i, false);
    	}
    	
    	// Positions are not range-checked, so a position past the end gets an isSelected entry but
    	// no row.
    	for(int i=0;i<flaglist.size();i++){
    		int position = flaglist.get(i);
    		Log.v("positin--listspeak",""+position);
    		isSelected.put(position, true);
    	}
    	List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
		for(int i=0;i<speaks.size();i++){
			Speak aSpeak = speaks.get(i);
			Map<String,Object> listItem = new HashMap<String,Object>();
			listItem.put("c_name", aSpeak.getSpeak_name());		
			listItems.add(listItem);
		}
	ListView listview = (ListView) findViewById(R.id.speaklistview);
	listview.setAdapter(new MyAdapter(this,listItems));
}catch (Exception e) {
	e.printStackTrace();
  }
}
    
    
    public class MyAdapter extends BaseAdapter{
        
    	/**
    	 * Stores the inflater and data in the activity's own mInflater and mData fields, which
    	 * getCount, getItem and getView read, so the adapter built most recently sets them.
    	 */
    	public MyAdapter(Context context,List<Map<String, Object>> data){
    	mInflater = LayoutInflater.from(context);
    	mData = data;
    }
		public int getCount() {
			return mData.size();
		}

		public Map<String, Object> getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row instead of reusing convertView, so every row starts
			// without the check image and only selected rows get btn_check.
			View view = mInflater.inflate(R.layout.singleitem, null);           
	        ItemViewCache viewCache = new ItemViewCache();
	        viewCache.mTextView = (TextView) view.findViewById(R.id.tv_country);
	        ImageView img = (ImageView) view.findViewById(R.id.image);
            String con_name =  (mData.get(position).get("c_name").toString());
            Log.v("getview\u00bf\u00d4\u221a\u00ca\u00b5\u0192\u0192\u2044\u00bb\u203a",con_name);
            viewCache.mTextView.setText(con_name);
            if(isSelected.get(position)){
            	img.setImageResource(R.drawable.btn_check);
            }
			return view;  
		}

	}
    private static class ItemViewCache {
        public TextView mTextView;
         
    }
    
}
