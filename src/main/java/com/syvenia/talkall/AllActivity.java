/*
 * Shows the friends returned by MyProfile's friend DAO as a list and reloads it on request. There
 * are three reload paths: onCreate, an "UPdateall" broadcast received while the activity is
 * started, and doSomething, reached through the HttpConnService registration under NotifyName
 * "UpdateAllView". loadData builds row maps in searchResults order, so a list position indexes
 * both. Tapping a row opens ChatActivity; tapping its picture opens ViewContactInformation.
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

import com.syvenia.db.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllActivity  extends Activity implements UpdateNotify{
	/**
	 * Builds a fresh MyActivity carrying the same NotifyName as in onCreate and passes it to
	 * removeActivity; its activity field is left unset.
	 */
	protected void onDestroy() {
		MyActivity ac = new MyActivity();
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateAllView");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals( "UPdateall")){
            	loadAllFriends();
            	
            }
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateAllView");
		ac.notify = acMap;
		HttpConnService.getInstance().addActivity(ac);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity1);		
        loadAllFriends();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop keeps the receiver balanced and
		// active only while the activity is started. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerBroadcastReceiver();
	}
	@Override
    protected void onStop() {
      unregisterReceiver(mBroadcastReceiver);
      super.onStop();
    }
	public void loadAllFriends() {
		try {
			// If the cast or the query throws, the exception is printed and searchResults and the
			// list on screen keep their previous contents.
			searchResults = (ArrayList<Friend>) MyProfile.getInstance().frienddao.getAllFriend();
			loadData();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void loadData() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < searchResults.size(); i++) {
			Friend aFriend = searchResults.get(i);
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("personName",aFriend.getFriendDisplayName());
			listItem.put("personId", aFriend.getFriendUserId());
			// A null description is stored as an empty string so getView can call toString on
			// every row's "describe" value.
			if(aFriend.getDescribe() == null){
				listItem.put("describe", "");
			}else{
				listItem.put("describe", aFriend.getDescribe());
			}
			
			listItems.add(listItem);
		}
        ListView listview = (ListView) findViewById(R.id.alllistview);
        // Each reload installs a new adapter and a new click listener. The listener reads
        // searchResults at click time, which still matches the rows because both come from the
        // same reload.
        listview.setAdapter(new MyAdapter(this,listItems));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Intent intentRef = new Intent(AllActivity.this, ChatActivity.class);
        		intentRef.putExtra("friend", searchResults.get(position));
        		startActivity(intentRef);
        	}
        });
      
	}	
	public void registerBroadcastReceiver() {
		

		IntentFilter myIntentFilter = new IntentFilter();

		myIntentFilter.addAction("UPdateall");


		registerReceiver(mBroadcastReceiver, myIntentFilter);

	}

	public static boolean isEdting = false;
	public static int selectedIndex = -1;
	private Bitmap bit;
	private ImageView iv_header;
	private Map<String, Object> temp;
	private String[] items = new String[] { "Delete Friend" };
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	public void doSomething(HashMap<String, Object> notify) {
		loadAllFriends();
  }

	
	@Override
	public void onBackPressed() {
		// Back opens the home screen instead of finishing, so this activity stays alive in its
		// task.
		Intent i= new Intent(Intent.ACTION_MAIN); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}
	private final class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private List<Map<String, Object>> mData;
		private LayoutInflater mInflater;
		public MyAdapter(Context context, List<Map<String, Object>> data) {
			this.mInflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call, ignoring convertView, and stores the row's image
			// view in the shared iv_header field.
			View view = mInflater.inflate(R.layout.item, null);
			iv_header = (ImageView) view.findViewById(R.id.iv_header);
			TextView tv_username = (TextView) view.findViewById(R.id.tv_username);	
			TextView tv_userid = (TextView) view.findViewById(R.id.tv_userid);
			TextView tv_describe = (TextView) view.findViewById(R.id.tv_describe);
			Map<String, Object> temp = mData.get(position);
			tv_username.setText(temp.get("personName").toString());
			tv_userid.setText(temp.get("personId").toString());
		
			tv_describe.setText(temp.get("describe").toString());
			// first pass reads only the image bounds to pick a sample size
			BitmapFactory.Options opts = new BitmapFactory.Options();                                 
			opts.inJustDecodeBounds = true;  
			// A missing or undecodable file makes decodeFile return null, so the row keeps the
			// layout's default header.
			BitmapFactory.decodeFile(HttpConnService.getInstance()
					.savePath + "/profilepic_"+temp.get("personId").toString()+"_small.png", opts);
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 320*120);  
			opts.inJustDecodeBounds = false;  
			try{  
               bit = BitmapFactory.decodeFile(HttpConnService.getInstance()
            		   .savePath + "/profilepic_"+temp.get("personId").toString()+"_small.png", opts);
			  }catch(java.lang.OutOfMemoryError e){
				  bit = null;
			  }
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));
				iv_header.setBackgroundDrawable(drawable);
				
			}
		
                 // The position is stored as the tag so onClick can map the picture back to its
                 // entry in searchResults.
                 iv_header.setTag(position);
             	iv_header.setOnClickListener(this);
             	return view;
		}
			@Override
    		public void onClick(View v) {
    			int index = (Integer) v.getTag();
				
    			String friendid = searchResults.get(index).getFriendUserId();
    			Intent intentRef = new Intent(AllActivity.this,ViewContactInformation.class);
				intentRef.putExtra("contactid",friendid);
			
				startActivity(intentRef);
    			
    		}
			/**
			 * Fetches the small profile picture through HttpConnService.getImage off the main
			 * thread, naming the file in a filename extra with the same pattern getView reads from
			 * disk. It then sets the picture as iv_header's rounded background on the main thread.
			 */
			public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>{

				@Override
				protected Bitmap doInBackground(String... params) {
					Intent intent = new Intent();
					intent.putExtra("filename", "profilepic_"+temp.get("personId").toString()+"_small.png");
					return HttpConnService.getInstance().getImage(intent);
				}
				@Override
				protected void onPostExecute(Bitmap bitmap){
					if (bitmap != null) {
						Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bitmap, 8));
						iv_header.setBackgroundDrawable(drawable);
					}
						
				}

		}
	}

}
