/*
 * Shows the members of the group named by the "groupid" extra. onCreate wires up the list and back
 * button, calls joinGroup, then starts LoadingActivity on top. joinGroup sends a JoinGroup request
 * with the user id and group id on a background task and collects the reply body into
 * responseString. On the UI thread, getString parses that body as a JSON array of members into
 * Friend objects, and loadData sets the adapter. Each row shows the member's name, description,
 * spoken and learned languages, gender icon and avatar; tapping a row opens SerchView with that
 * Friend.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.syvenia.db.Friend;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Groupmembers extends Activity{
	/**
	 * Reply lines are appended here, each followed by "\n". It starts empty, so a failed request
	 * leaves "", and getString then shows no results.
	 */
	private String responseString = "";
	private HttpURLConnection conn;
	private List<Friend> searchResults = new ArrayList<Friend>();
	private String[] groups;
	private ListView menberList;
	private TextView textview;

	private ListView listview;
	private Button back;
	
	// Rows whose picture download has already been started
	private HashMap<Integer, Boolean> downloadStarted;
	/**
	 * The member whose row getView is building; it is overwritten for each row.
	 */
	private Friend aFriend;
    
    private ImageView iv_header;
    
	private Bitmap bit;
	/**
	 * Position of the last tapped row. The field is static, so it is shared by every instance of
	 * this class.
	 */
	public static  int selectedIndex = -1;
	private String filename;

	private String reqesGroupID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.groupmembers);
      
        downloadStarted = new HashMap<Integer,Boolean>();
        
		reqesGroupID =getIntent().getStringExtra("groupid");
		menberList = (ListView)findViewById(R.id.groupitemlistview);
		menberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
				Intent intent = new Intent(Groupmembers.this, SerchView.class);
				intent.putExtra("friend", searchResults.get(selectedIndex));				
				startActivity(intent);
			}

		});
		
		
		
		joinGroup(reqesGroupID);
		
    	back = (Button)findViewById(R.id.serch2_back_btn);
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Groupmembers.this.finish();
			}
		});
    	Intent intent = new Intent();
		intent.setClass(Groupmembers.this, LoadingActivity.class);
		startActivity(intent);
		
	}
    
    
	private void joinGroup(String reqesGroupID){
		// With no network the request is skipped: no adapter is ever set and the list stays blank.
		// onCreate still starts LoadingActivity.
		if(!CheckNetWork.getInstance(this.getApplicationContext()).isRecive)
		{
			Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();
			return;
		}
		// A final copy so the anonymous task can capture the group id.
		final String groupid=reqesGroupID;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> (){
			@Override
			protected Void doInBackground(Void... arg0) {
				try {				
					URL url = new URL("http://s2.messenger.example:7080/alltalkserver/userinfo");

					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("x-syvenia-cert","YOUR_CERT_TOKEN");
					conn.setRequestProperty("Action","JoinGroup");
					conn.setRequestProperty("Appname", "ivmessenger");
					
					JSONObject json = new JSONObject();
					json.put("userid", MyProfile.getInstance().user.getUserId());
					json.put("groupid", groupid);
					
					// The JSON body is encoded as UTF-8, and Content-length carries its byte count
					// rather than its character count.
					byte[] requestStringBytes = json.toString().getBytes("UTF-8");
					conn.setRequestProperty("Content-length", "" + requestStringBytes.length);
					conn.setRequestProperty("Content-Type", "application/octet-stream"); 
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8"); 
					
					OutputStream outputStream = conn.getOutputStream();
					outputStream.write(requestStringBytes);
					outputStream.close();

					Log.v("groupmebers-responsecode", "---" + conn.getResponseCode());
					// Any status other than 200 leaves responseString as it was, normally "",
					// which getString turns into the no-result toast.
					if (conn.getResponseCode() == 200) {

								InputStream stream = conn.getInputStream();
								InputStreamReader in=new InputStreamReader(stream);
								BufferedReader buffere=new BufferedReader(in);
								String line;
								while((line = buffere.readLine()) != null){
									responseString += line + "\n";
									Log.v("\u00aa\u00d2\u00b5\u221agroupmeberString", responseString);
								}
								buffere.close();
								conn.disconnect();
					}										

				}catch (Exception e) {
						e.printStackTrace();
				} 
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {							
					// A NullPointerException while parsing or setting the adapter shows the
					// no-result toast instead of crashing.
					getString(responseString);
				} catch (NullPointerException e) {
					Toast.makeText(getApplication(), R.string.noresult, Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute((Void[]) null);
	}
    
    
	/**
	 * Every array element needs id, name, intro, speak, learn, an integer gender and country. A
	 * missing key throws a JSONException, which shows the toast; members added before that element
	 * are kept and loadData still runs. An empty or non-array string fails at once and gives an
	 * empty list.
	 */
	public void getString(String string){
		 try {
			JSONArray array = new JSONArray(string);
				int size=array.length();
				
				for(int i=0;i<size;i++){
					JSONObject json = array.getJSONObject(i);
					String idString = json.getString("id");
					String disPlayName=json.getString("name");
					String describe=json.getString("intro");
					String speak = json.getString("speak");
					String learn = json.getString("learn");
					Integer gender = json.getInt("gender");
					String country = json.getString("country");
					
					Friend afriend=new Friend();
					afriend.setFriendDisplayName(disPlayName);
					afriend.setFriendUserId(idString);
					afriend.setDescribe(describe);
					afriend.setGender(gender);
					afriend.setSpeak(speak);
					afriend.setLearn(learn);
					afriend.setCountry(country);
						
					searchResults.add(afriend);
				}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplication(), R.string.noresult, Toast.LENGTH_LONG).show();
		}
		loadData();
	}
	
	public void loadData() {
		MyAdapter1 adapter = new MyAdapter1(this, searchResults);
		menberList.setAdapter(adapter);
    }

	private String speakName(String value) {
		try {
			// Language codes start at 1, so "3" reads speaks index 2. Non-numeric or out-of-range
			// codes return null, and the callers skip them.
			return MyProfile.getInstance().speaks.get(Integer.parseInt(value) - 1).getSpeak_name();
		} catch (NumberFormatException e) {
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Builds each member row directly from the Friend list.
	 */
	private class MyAdapter1 extends BaseAdapter{
		private List<Friend> mData;
		private LayoutInflater mInflater;
		
		public MyAdapter1(Context context, List<Friend>  data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
		}
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.serchitem, null);
			iv_header = (ImageView) view.findViewById(R.id.iv_header);
			ImageView iv_gender=(ImageView)view.findViewById(R.id.iv_gender);
			TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
			TextView tv_learn = (TextView) view.findViewById(R.id.tv_learns);
			TextView tv_describe = (TextView) view.findViewById(R.id.tv_describe);
			TextView tv_speak = (TextView) view.findViewById(R.id.tv_speak_s);
			
			aFriend = mData.get(position);
			tv_username.setText(aFriend.getFriendDisplayName());
			
			
			String learn = aFriend.getLearn();
		    String l[];
		    String learn_tv = "";
		    String last1 = null;
		    // A value of "0" or "" means no languages and shows empty text.
		    if(learn.equals("0") ||learn.equals("")){
		    	last1 = "";	    
		    }else {
		    	l = learn.split(";");
			    // Element 0 of the split is skipped, so ";2;5" gives names for codes 2 and 5
			    // joined by a comma. last1 is recomputed each time to drop the trailing comma, and
			    // stays null if no code resolves.
			    for(int i=0;i<l.length-1;i++){
			    	String name = speakName(l[i+1]);
			    	if(name == null){
			    		continue;
			    	}
			    	learn_tv += name + ",";
			    	last1=learn_tv.substring(0, learn_tv.length()-1);
			    }
		    }
		    tv_learn.setText(last1);
			
			
			// An intro that is the literal text "null" is shown as empty.
			if(aFriend.getDescribe().equals("null")){
				tv_describe.setText("");
			}else{
			    tv_describe.setText(aFriend.getDescribe());
			}
			
			String speak = aFriend.getSpeak();
		    String s[];
		    String speak_tv = "";
		    String last = null;
		    if(speak.equals("0") ||speak.equals("")){
		    	last = "";	    
		    }else {
		    	s = speak.split(";");
			    for(int i=0;i<s.length-1;i++){
			    	String name = speakName(s[i+1]);
			    	if(name == null){
			    		continue;
			    	}
			    	speak_tv += name + ",";
			    	last=speak_tv.substring(0, speak_tv.length()-1);
			    }
		    }
		    tv_speak.setText(last);
		    
		    int gender_flag= aFriend.getGender();
		    // Gender 1 and 2 choose an icon; any other value leaves the layout's default.
		    if(gender_flag == 1)
		    	iv_gender.setImageResource(R.drawable.man); 
		    else if(gender_flag == 2)
		    	iv_gender.setImageResource(R.drawable.woman);

			filename = "profilepic_" + aFriend.getFriendUserId() + "_small.png";
		    DownloadImgTask task = new DownloadImgTask();
			// The task keeps its own view and filename, so its result lands on this row even after
			// the shared iv_header and filename fields move on to other rows.
			task.m_iv_header = iv_header;
			task.m_filename = filename;
			
			BitmapFactory.Options opts =new BitmapFactory.Options();   
			opts.inJustDecodeBounds = true; 
			BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + filename, opts);   
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 320*120);   
			opts.inJustDecodeBounds = false;
			
			// downloadStarted records per position whether a download has begun, so rebuilding a
			// row does not start a second one.
			if(downloadStarted.get(position)==null){
				downloadStarted.put(position, false);
			}
			// Cleared first so that a failed decode cannot leave the previous row's bitmap in
			// place.
			bit = null;
			try {
				bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + filename, opts);					
			} catch(OutOfMemoryError err) {
				
			}
			if(bit != null) {
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));
				iv_header.setBackgroundDrawable(drawable);
			}else if(bit == null){				
				// A download starts only when no local file decoded. The URL argument goes unused,
				// because doInBackground fetches by m_filename through HttpConnService.getImage.
				if(downloadStarted.get(position)!=true){
					downloadStarted.put(position, true);					
					task.execute("http://www.messenger.example/youcast/mediamessages/" + task.m_filename);
				}
			}
			
			return view;
		}
	}
	/**
	 * Fetches one avatar by filename off the UI thread. If a bitmap arrives, it is passed through
	 * toRoundCorner with 8 and set on the view the task was given.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {
		public ImageView    m_iv_header;
		public String       m_filename;
		     @Override
		     protected Bitmap doInBackground(String... params) {
		    	Intent intent = new Intent();
		    	intent.putExtra("filename", m_filename);
		        Bitmap bitmap = HttpConnService.getInstance().getImage(intent);
		        return bitmap;
		     }

		     @Override
		     protected void onPostExecute(Bitmap bitmap) {
		          if(bitmap != null){
		        	  
		        	  Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bitmap, 8));
		        	  m_iv_header.setBackgroundDrawable(drawable);
		          }
		      }
	}
  
}
