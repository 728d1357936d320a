/*
 * Lists the friends stored with the stranger type, opening a chat when a row is tapped and the
 * contact details when its picture is tapped. getAllStranger() rebuilds the list on creation, from
 * doSomething for the "UpdateStangerView" registration, and on an "UPdateall" broadcast received
 * between onStart and onStop. Each row shows a small profile picture decoded from
 * HttpConnService.savePath. When none decodes, a DownloadImgTask fetches it once per row position,
 * and its completion broadcasts "UPdateall" so the list is rebuilt and the rows decode again.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrangerActivity extends Activity implements UpdateNotify {
	
	/**
	 * Row position to whether a picture download was started for it. It lives as long as the
	 * activity, so rebuilding the adapter does not start a second download for the same position.
	 */
	private HashMap<Integer,Boolean> downloadStarted;
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	private Map<String,Object> temp;
	/**
	 * Shared by every row: after each getView, iv_header and bit hold the header view and bitmap
	 * of the row drawn last.
	 */
	private ImageView iv_header;
    private Bitmap bit;
	
	@Override
	protected void onDestroy() {
		// Passes removeActivity a new MyActivity carrying the same NotifyName that onCreate
		// registered under.
		MyActivity ac = new MyActivity();
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "UpdateStangerView");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity with HttpConnService under NotifyName "UpdateStangerView";
		// doSomething answers such notifications by reloading.
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "UpdateStangerView");
		ac.notify = acMap;
		HttpConnService.getInstance().addActivity(ac);
		downloadStarted = new HashMap<Integer, Boolean>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity3);
		
			getAllStranger();
			
	}
	
	public void getAllStranger() {
		try {
			// The DAO result is cast to ArrayList; on any exception the previous results and
			// adapter stay.
			searchResults = (ArrayList<Friend>)MyProfile.getInstance().frienddao.getFriendByType(Constants.StrangerType);
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("UPdateall")){ 
			getAllStranger();
			}
							
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered each time the activity becomes visible and unregistered in
		// onStop, so "UPdateall" broadcasts sent while stopped are not received.
		registerBroadcastReceiver();
	}
	 @Override
     protected void onStop()
     {
       this.unregisterReceiver(mBroadcastReceiver);
       super.onStop();
     }
	/**
	 * Copies each Friend into a map of display name, user id and description, with null becoming
	 * "", in searchResults order. A row position therefore indexes both mData and searchResults. A
	 * fresh adapter and click listener are installed on every call.
	 */
	public void loadData()
	{
		List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
		for(int i=0;i<this.searchResults.size();i++){
			Friend aFriend = searchResults.get(i);
			Map<String,Object> listItem = new HashMap<String,Object>();
			listItem.put("personName", aFriend.getFriendDisplayName());
			listItem.put("personId", aFriend.getFriendUserId());
			if(aFriend.getDescribe() == null)
			{
				listItem.put("describe", "");
				
			}

			else
			{
				listItem.put("describe", aFriend.getDescribe());
			}
			listItems.add(listItem);
		}
		
		ListView listview = ( ListView) findViewById(R.id.strangerlistview);
		listview.setAdapter(new MyAdapter(this,listItems));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentRef = new Intent(StrangerActivity.this, ChatActivity.class);
				intentRef.putExtra("friend", searchResults.get(position));
				startActivity(intentRef);
			}
		});
		
	}
	//广播注册
		public void registerBroadcastReceiver()
		{
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("UPdateall");
			
			//注册广播        
			registerReceiver(mBroadcastReceiver, myIntentFilter);
			
		}
	@Override
	public void doSomething(HashMap<String, Object> notify) {
		getAllStranger();
	}
	
	private final class MyAdapter extends BaseAdapter implements View.OnClickListener{
		
		private List<Map<String,Object>> mData;
		private LayoutInflater mInflater;
		
		
		
		public MyAdapter(Context context,List<Map<String, Object>> data)
		{
			
			mInflater = LayoutInflater.from(context);
			mData = data;
		
		}
		

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Map<String,Object> getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		
				convertView = mInflater.inflate(R.layout.item, null);
				

				iv_header = (ImageView)convertView.findViewById(R.id.iv_header);
				TextView tv_username =(TextView)convertView.findViewById(R.id.tv_username);
				TextView tv_userid  = (TextView)convertView.findViewById(R.id.tv_userid);
				TextView tv_describe =(TextView)convertView.findViewById(R.id.tv_describe);
				
				
			
			temp = mData.get(position);
			
			tv_username.setText(temp.get("personName").toString());
			tv_userid.setText(temp.get("personId").toString());
			tv_describe.setText(temp.get("describe").toString());
			BitmapFactory.Options opts=new BitmapFactory.Options(); 						
			opts.inJustDecodeBounds = true;  
			// This first pass, with inJustDecodeBounds, reads only the image size;
			// Size.computeSampleSize uses it to set inSampleSize for the real decode below.
			BitmapFactory.decodeFile(HttpConnService.getInstance().savePath+"/profilepic_"+temp.get("personId").toString()+"_small.png",opts);											
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 38400); 						
			opts.inJustDecodeBounds = false;
			// For this adapter, downloadStarted records that a download was already started for the
			// row. The first time a row is drawn it defaults to false.
			if(downloadStarted.get(position) == null)
				downloadStarted.put(position, false);
			try {
    	    	// A missing file gives null, and an OutOfMemoryError is also turned into null, so
    	    	// either case leads to a download attempt.
    	    	bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath+"/profilepic_"+temp.get("personId").toString()+"_small.png",opts);
	  		} catch (OutOfMemoryError e) {
	  			bit = null;
	  		}
				if (bit != null) { 					
					Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));				    			    			    			
					iv_header.setBackgroundDrawable(drawable); 			    
				}
				else if (bit == null) {
					// download the picture only once per row
					if(downloadStarted.get(position) != true){
					downloadStarted.put(position, true);
					try {
					  String filename ="profilepic_"+temp.get("personId").toString()+"_small.png";
					  DownloadImgTask task = new DownloadImgTask();
					  // For person id 7 the address ends in "/profilepic_7_small.png", the same
					  // name decodeFile looked for.
					  task.execute("http://media.example/mediamessages/"+filename);
					 }catch (NullPointerException e) {
        	    	}
				  	}
					
					
				}
				// The tag carries the row position, so onClick can find the Friend in
				// searchResults.
				iv_header.setTag(position);
				iv_header.setOnClickListener(this);
				
			
			
			return convertView;
		}
		@Override
		public void onClick(View v) {
			int index  = (Integer)v.getTag();
			String friendid = searchResults.get(index).getFriendUserId();
			Intent intentRef = new Intent(StrangerActivity.this,ViewContactInformation.class);
			intentRef.putExtra("contactid", friendid);
			startActivity(intentRef);
			}
		
		}
	@Override
	public void onBackPressed()
	{
		// Back opens the home screen as a new task instead of finishing, so the back key leaves
		// this activity alive.
		Intent i = new Intent(Intent.ACTION_MAIN); 
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        i.addCategory(Intent.CATEGORY_HOME); 
        startActivity(i);
	}
	/**
	 * doInBackground takes the file name from the end of the address it was started with.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>{

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result!=null){
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(result, 8)); 	
				iv_header.setBackgroundDrawable(drawable);
            	Intent mIntent = new Intent("UPdateall");
                sendBroadcast(mIntent);
			}
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Intent intent=new Intent();
			// For example, ".../mediamessages/profilepic_7_small.png" becomes
			// "profilepic_7_small.png"; HttpConnService.getImage runs on the background thread.
			intent.putExtra("filename", params[0].substring(params[0].lastIndexOf("/")+1));
			return HttpConnService.getInstance().getImage(intent);
		}
	}

}
