/*
 * Lets the user set four search filters on spinners, sends the chosen positions to a user-search
 * endpoint in a background task, and lists the matching users. Each spinner listener stores its
 * position in a field and labels a text view. serch hides the filters, opens a loading screen and
 * calls request, whose onPostExecute hands the raw reply to getString. getString appends each
 * parsed user to searchResults and calls loadData, which binds MyAdapter1 over that same list and
 * resets the per-row download flags. Tapping a row opens SerchView with that user.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serch1 extends Activity{

	private ListView listview;
	private Spinner spinner1, spinner2, spinner3,spinner4;
	private TextView view1, view2, view3,view4;
	private String[] items;
	/**
	 * Static, so every instance of this activity shares it; the row click listener sets it as a
	 * position into searchResults.
	 */
	public static int selectedIndex = -1;
	private Map<String, Object> listItem;
	private List<Map<String, Object>> listItems;
    private ArrayAdapter adapter1,adapter2,adapter3,adapter4;

    public HttpURLConnection conn;
    /**
     * The background task appends each line of a successful reply here, and onPostExecute reads it
     * afterwards on the UI thread.
     */
    public String responseString ="";

    private String[] sex;
    private String country,speak,learn,gender;
    /**
     * These are the search conditions that request sends; each stays null until its listener has
     * fired, and a null prints as null in the request body.
     */
    private Integer countryPosition,speakPosition,learnPosition,sexPosition;
    private Bitmap bit;
    /**
     * Maps a list position to whether a picture download has been started for it; loadData clears
     * it.
     */
    private HashMap<Integer, Boolean> downloadStarted;
	private Friend aFriend;
	/**
	 * MyAdapter1 keeps this same list object, so adds and removes here show after the next
	 * loadData.
	 */
	private List<Friend> searchResults = new ArrayList<Friend>();
	private Button serch,back;
	/**
	 * Shared across getView calls; each call overwrites it with its own row's picture view.
	 */
	private ImageView iv_header;
	private String filename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serch1);
		downloadStarted = new HashMap<Integer, Boolean>();
		// The order fixes the gender values sent: index 0 is the scroll_all label, 1 male, 2
		// female.
		sex=new String[] {getResources().getString(R.string.scroll_all),getResources().getString(R.string.male),getResources().getString(R.string.female)}; 
		items = new String[] {getResources().getString(R.string.atof),getResources().getString(R.string.atos)}; 
		country=getResources().getString(R.string.suozaiguojia);
		speak=getResources().getString(R.string.shancyuyan);
		learn=getResources().getString(R.string.xuexiyuyan);
		gender=getResources().getString(R.string.xingbie);

		listview = (ListView) this.findViewById(R.id.listview);

		spinner1 = (Spinner) this.findViewById(R.id.spinner01);
		view1 = (TextView) this.findViewById(R.id.spinnerText);
		// This local array hides the country field only inside onCreate; the listeners still read
		// the field as their label prefix.
		String[] country = getResources().getStringArray(R.array.countries);
		adapter1 = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, country);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter1);
		spinner1.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
		spinner1.setVisibility(View.VISIBLE);
		
		spinner2 = (Spinner) this.findViewById(R.id.spinner02);
		view2 = (TextView) this.findViewById(R.id.spinnerText02);
		String[] speak = getResources().getStringArray(R.array.speaks);
		adapter2 = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, speak);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(new SpinnerXMLSelectedListener2());
		spinner2.setVisibility(View.VISIBLE);
		
		spinner3 = (Spinner) this.findViewById(R.id.spinner03);
		view3 = (TextView) this.findViewById(R.id.spinnerText03);
		
		// Learned languages use the same speaks array as spoken ones, so a position means the same
		// language in both spinners.
		adapter3 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, speak);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner3.setAdapter(adapter3);
		spinner3.setOnItemSelectedListener(new SpinnerXMLSelectedListener3());
		spinner3.setVisibility(View.VISIBLE);
		
		spinner4 = (Spinner) this.findViewById(R.id.spinner04);
		view4 = (TextView) this.findViewById(R.id.spinnerText04);
	
		adapter4 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, sex);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(adapter4);
		spinner4.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinner4.setVisibility(View.VISIBLE);

		serch = (Button) this.findViewById(R.id.s_serch1);
		back = (Button) this.findViewById(R.id.serch_back_btn);
		
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	
		
		
	listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 点击结果项打开该用户的详情页

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 indexes searchResults directly because MyAdapter1 shows that list
						// in order.
						selectedIndex = arg2;
						Intent intent1 = new Intent(Serch1.this,
								SerchView.class);
						intent1.putExtra("friend",searchResults.get(selectedIndex));
						startActivity(intent1);
					}

				});
	
	}
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			
			sexPosition = arg2;
			view4.setText(gender+sex[arg2]);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
		
	         // The position, not the label text, is what request sends as the country.
	         countryPosition =arg2;
	        view1.setText(country + adapter1.getItem(arg2).toString());

	
}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	class SpinnerXMLSelectedListener2 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			speakPosition =arg2;
	        view2.setText(speak+adapter2.getItem(arg2).toString());

	}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	class SpinnerXMLSelectedListener3 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			learnPosition =arg2;
	        view3.setText(learn+adapter3.getItem(arg2).toString());

	}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	
	
	public void listview(){
		
		spinner1.setVisibility(View.INVISIBLE);
		view1.setVisibility(View.INVISIBLE);
		spinner2.setVisibility(View.INVISIBLE);
		view2.setVisibility(View.INVISIBLE);
		spinner3.setVisibility(View.INVISIBLE);
		view3.setVisibility(View.INVISIBLE);
		spinner4.setVisibility(View.INVISIBLE);
		view4.setVisibility(View.INVISIBLE);
		serch.setVisibility(View.INVISIBLE);
		listview.setVisibility(View.VISIBLE);
	}
	
	//serch按钮的监听
	public void serch(View v) {
		// When the check fails, only a toast appears: the filters stay visible and no request is
		// made.
		if (!CheckNetWork.getInstance(getApplicationContext()).isRecive) {
			Toast.makeText(getApplicationContext(),
					R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();
		}else{
	
		// The list is shown before the request so that loadData later fills a visible list;
		// LoadingActivity is started on top of this activity.
		listview();
		Intent tempIntent = new Intent();
		tempIntent.setClass(this, LoadingActivity.class);
		startActivity(tempIntent);
		
		request();
		}

	}
	//request数据，调用getString（）解析
	public void request() {

		// doInBackground makes the HTTP call off the UI thread, and onPostExecute parses on the UI
		// thread, where getString may touch the ListView.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL("http://s2.talkserver.example:7080/alltalkserver/userinfo");
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setDoOutput(true);
					conn.setDoInput(true);// 设置是否从httpUrlConnection读入，默认情况下是true;
					conn.setUseCaches(false);
					conn.setRequestProperty("x-syvenia-cert", "YOUR_CERT");
					conn.setRequestProperty("Action", "getUsersByConditions");
					conn.setRequestProperty("Appname", "ivmessenger");
					// In the body, country, speak and learn are quoted and gender is a bare
					// number; positions 3, 1, 0 and 2 give
					// {"country":"3","gender":1,"speak":"0","learn":"2"}.
					String request = ("{\"country\":\"" + countryPosition
							+ "\",\"gender\":" + sexPosition 
							+ ",\"speak\":\"" + speakPosition + "\",\"learn\":\"" + learnPosition + "\"}");
					Log.v("--------------request", request);
					byte[] req_send = request.getBytes("UTF-8");
					// The length is the UTF-8 byte count; for this ASCII-only body it equals the
					// character count.
					conn.setRequestProperty("Content-length", "" + req_send.length);
					conn.setRequestProperty("Content-Type", "application/octet-stream");  
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(req_send);
					os.close();

					// Any other status, or any caught exception, leaves responseString unchanged
					// and still leads to onPostExecute.
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
						InputStreamReader isr = new InputStreamReader(inputStream);
						BufferedReader buffere = new BufferedReader(isr);
						String line = null;
						while ((line = buffere.readLine()) != null) {
							// readLine drops line endings, so each one is restored; JSON parsing
							// ignores the added whitespace.
							responseString += line + "\n";
						}
						buffere.close();
						conn.disconnect();
						Log.v("sdasdasd111", responseString);


						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {

					// getString shows its own toast on a JSONException, and a NullPointerException
					// from parsing or binding shows the same toast here.
					getString(responseString);

				} catch (NullPointerException e) {
					Toast.makeText(getApplication(), R.string.noresult, Toast.LENGTH_LONG).show();
				}

			}
		};
		task.execute(null, null, null);
	}
	//getString（）方法解析json数据，并填充到自定义类中，填充到searchResults<friend>的集合中   userid,name,describe,country,speak,learn,gender
	public void  getString(String result) 
	{	    
		try {
			// A response that does not parse as an array shows the no-result toast. The list is
			// still rebound with whatever searchResults already holds.
			JSONArray jsonArray = new JSONArray(result);

			// Each element needs id, name, intro, speak, learn and country as strings and gender
			// as an int; a missing key throws, ending the loop, and the users parsed before it
			// stay.
			for(int i = 0; i < jsonArray.length(); i++)         
			{	    		          
				JSONObject jsonObj = jsonArray.getJSONObject(i);	
				String userid = jsonObj.getString("id");    
				String name = jsonObj.getString("name");
				String describe = jsonObj.getString("intro");
				String speak1 = jsonObj.getString("speak");
				String learn1 = jsonObj.getString("learn");
				Integer gender =jsonObj.getInt("gender");
				String country =jsonObj.getString("country");

				Friend afriend=new Friend();
				afriend.setFriendDisplayName(name);
				afriend.setFriendUserId(userid);
				afriend.setDescribe(describe);
				afriend.setGender(gender);
				afriend.setSpeak(speak1);
				afriend.setLearn(learn1);
				afriend.setCountry(country);

				// Results are appended, so earlier entries in searchResults remain in the list.
				searchResults.add(afriend);
			}  		    
		} catch (JSONException e1) {
			e1.printStackTrace();	
			Toast.makeText(getApplication(), R.string.noresult, Toast.LENGTH_LONG).show();

		}
		loadData();	 
	}
	
	
	/**
	 * Clearing the flags before binding lets every row try its picture download again under the
	 * new adapter.
	 */
	public void loadData() {
		downloadStarted.clear();
		listview.setAdapter(new MyAdapter1(this, searchResults));

	}

	// 展示searchResults<Friend>中的搜索结果
	private class MyAdapter1 extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Friend> mData;

		/**
		 * The caller's list is kept itself, so the adapter reads searchResults as it is at draw
		 * time.
		 */
		public MyAdapter1(Context context, List<Friend> data) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = data;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so no view state
			// carries between rows.
			View view = mInflater.inflate(R.layout.serchitem, null);


			iv_header = (ImageView)view.findViewById(R.id.iv_header);

			ImageView iv_gender = (ImageView)view.findViewById(R.id.iv_gender); 

			TextView tv_username = (TextView)view.findViewById(R.id.tv_username);
			TextView tv_learn = (TextView)view.findViewById(R.id.tv_learns);
			TextView tv_describe = (TextView)view.findViewById(R.id.tv_describe);
			TextView tv_speak = (TextView)view.findViewById(R.id.tv_speak_s);

			aFriend = mData.get(position);//赋值 为 每个查找结果 方便逐个显示

			Log.v("\u00f8\u00a5\u2019\u201a\u00bf\u00d4\u00a3\u00a8\u00f8\u00a5\u2019\u201a\u00bf\u00d4", "---------");

			tv_username.setText(aFriend.getFriendDisplayName());
			
			String learn = aFriend.getLearn();

			// Languages come as ;-separated codes, and the first element is skipped; each later
			// code is a 1-based index into MyProfile speaks. For 0;2;5 the loop looks up entries 1
			// and 4 and shows their names joined by a comma.
			if (!(learn.equals("0"))&&!(learn.equals(""))){
				String[] arr = learn.split(";");
			
				String learn_tv = "";
				 String last1 = null;
				for (int i1 = 0; i1 < arr.length-1; i1++) {
					
					int index = Integer.parseInt(arr[i1+1]) - 1;
					learn_tv = learn_tv + MyProfile.getInstance().speaks.get(index).getSpeak_name()+ ",";
				    // The trailing comma is cut after every step; with a single element the loop
				    // never runs and last1 stays null.
				    last1 = learn_tv.substring(0,learn_tv.length()-1);
				}
				
				tv_learn.setText(last1);
				
			}else {
				tv_learn.setText("");
			}
		
			
			
			tv_describe.setText(aFriend.getDescribe());

		
			String speak = aFriend.getSpeak();
			
			// Same parsing as for learn, applied to the spoken languages.
			if (!(speak.equals("0"))&&!(speak.equals("")) ) {
				String[] arr = speak.split(";");
			
				String speak_tv = "";
				String last = null;
				for (int i2 = 0; i2 < arr.length-1; i2++) {
					
					int index = Integer.parseInt(arr[i2+1]) - 1;
					speak_tv = speak_tv + MyProfile.getInstance().speaks.get(index).getSpeak_name()+ ",";
				    last = speak_tv.substring(0,speak_tv.length()-1);
				}
				
				tv_speak.setText(last);
			}else{tv_speak.setText("");}
			
			
			int gender_flag = aFriend.getGender();


			// Any value other than 1 or 2 leaves the icon as the layout defines it.
			if (gender_flag == 1) {

				iv_gender
				.setImageResource(R.drawable.man);
			} else if (gender_flag == 2) {
				iv_gender
				.setImageResource(R.drawable.woman);
				
			}
			// The name is built from the user id, so it must resolve inside the save directory;
			// otherwise the row is returned with no picture work.
			filename = "profilepic_" + aFriend.getFriendUserId() + "_small.png";//得到用户头像,加载到listxiang中.
			if (!isInSaveDir(filename)) {
				return view;
			}
			DownloadImgTask task = new DownloadImgTask();
			// The task keeps this row's own ImageView, so later getView calls that reassign
			// iv_header do not change where the picture lands.
			task.m_iv_header = iv_header;
			task.m_filename = filename;

			// The first decode only reads the image size, which computeSampleSize turns into the
			// sample size for the real decode, together with -1 and 80 * 480.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + filename, opt);
			opt.inSampleSize = com.syvenia.talkall.Size.computeSampleSize(opt, -1,
					80 * 480);
			opt.inJustDecodeBounds = false;

			// There is one flag per list position. It makes sure a download is started at most
			// once for a position, even when getView runs for it again, until loadData binds
			// the list anew.
			if (downloadStarted.get(position) == null) {
				downloadStarted.put(position, false);
			}

			bit = null;
			// decodeFile gives null when the file is absent or unreadable; a caught
			// OutOfMemoryError also leaves bit null, and both cases lead to a download.
			try {
				bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/"
						+ filename, opt);
			} catch (OutOfMemoryError e) {
			}


			if (bit != null) {
				Drawable drawable = new BitmapDrawable(bit);
				iv_header.setBackgroundDrawable(drawable);
			} else if (bit == null && downloadStarted.get(position) == false) {// 如果是从本地取的头像，返回的drawable就不为空,如何不为空的话就不重新从网上获得头像
				// The flag is set before the task starts, so redrawing this position during the
				// download does not start a second one.
				downloadStarted.put(position, true);

				task.execute("http://www.media.example/youcast/mediamessages/"
						+ task.m_filename);
			}
			
			return view;	
		}
	}
	
	/**
	 * Canonical paths resolve .. segments and symbolic links; the added separator means a sibling
	 * such as save2 does not pass when the base is save. A user id of ../x leaves the directory
	 * and gives false.
	 */
	private boolean isInSaveDir(String name) {
		try {
			String basePath = new File(HttpConnService.getInstance().savePath + "/").getCanonicalPath();
			String path = new File(HttpConnService.getInstance().savePath + "/" + name).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return path.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Offers two choices for the row at selectedIndex: item 0 stores the user as a friend, item 1
	 * as a stranger. On success each inserts, broadcasts UPdateall, removes the entry, rebinds and
	 * calls updatefriendlist.
	 */
	private void showDialog() {
		// 创建对话框
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.friend)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
					List<Friend> friendList;
					switch (which) {
					case 0:
						// The type is set before the checks, so it stays changed even when a check
						// rejects the add.
						searchResults.get(selectedIndex).setFriendType(Constants.FriendType);
						String selfid = MyProfile.getInstance().user.getUserId();
						friendList = MyProfile.getInstance().frienddao
								.getFriendByID(searchResults.get(selectedIndex).getFriendUserId());

						// An existing record only blocks the add while getFriendByType for the
						// block type returns null.
						if (friendList.size() != 0 && (MyProfile.getInstance().frienddao.getFriendByType(Constants.BlockType)==null))//单独判断是否是黑名单用户

						{
							Log.v("Can't ad yourself!", "--!");
							Toast.makeText(
									getApplicationContext(),
									R.string.friendexist,
									Toast.LENGTH_LONG).show();
						} else if (searchResults.get(selectedIndex).getFriendUserId().equals(selfid)) {
							Log.v("userid\u25ca\u2018\u2026\u00cc\u00b5\u0192", MyProfile.getInstance().user.getUserId());
							Toast.makeText(getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();

						} else {
							MyProfile.getInstance().frienddao.insertFriend(searchResults.get(selectedIndex));
							Log.v("\u2264\u00c2\u00bb\u00ce\u03a9\u00af\u00bb\u2022\u221a\u00aa\u201d\u2013\u2248\u2202\u00a3\u00b0--haoyou", "" + MyProfile.getInstance().frienddao.getAllFriend());

							Intent intent = new Intent("UPdateall");
							Serch1.this.sendBroadcast(intent);
							Log.v("add a friend", "" + searchResults.get(selectedIndex));
							// Removing shifts every later position down by one; loadData rebinds
							// so the rows match the list again.
							searchResults.remove(searchResults.get(selectedIndex));
							Log.v("\u0153\u02da\u2265\u02dd\u03c0\u02dd\u222b\u00db\u0192\u00ff\u00a3\u00b0", "" + searchResults);
							loadData();
							HttpConnService.updatefriendlist();
						}

						break;
					case 1:
						searchResults.get(selectedIndex).setFriendType(Constants.StrangerType);// stranger类型

						// Inserts go through a new FriendDao on the base context, while the
						// existence check uses MyProfile's dao.
						FriendDao frienddao = new FriendDao(getBaseContext());
						String selfid1 = MyProfile.getInstance().user.getUserId();
						friendList = MyProfile.getInstance().frienddao.getFriendByID(searchResults.get(selectedIndex).getFriendUserId());
						// Unlike case 0, any existing record for the id blocks the add.
						if (friendList.size() == 0) {
							Log.v("add a stranger", searchResults.get(selectedIndex).getFriendUserId());

							if (searchResults.get(selectedIndex).getFriendUserId().equals(selfid1)) {
								Log.v("userid\u25ca\u2018\u2026\u00cc\u00b5\u0192", MyProfile.getInstance().user.getUserId());
								Toast.makeText(getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();

							} else {
								frienddao.insertFriend(searchResults.get(selectedIndex));
								Log.v("\u2264\u00c2\u00bb\u00ce\u03a9\u00af\u00bb\u2022\u221a\u00aa\u201d\u2013\u2248\u2202\u00a3\u00b0--moshengren", "" + frienddao.getAllFriend());
								Intent intent = new Intent("UPdateall");
								Serch1.this.sendBroadcast(intent);

								Log.v("add a friend", "" + searchResults.get(selectedIndex));
								searchResults.remove(searchResults.get(selectedIndex));
								Log.v("\u0153\u02da\u2265\u02dd\u03c0\u02dd\u222b\u00db\u0192\u00ff\u00a3\u00b0--moshengren", "" + searchResults);
								loadData();
								HttpConnService.updatefriendlist();
							}

						} else{
							Toast.makeText(getApplicationContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
						}

						break;
					}				
			}
			
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).show();

	
	
	}
	
	
	/**
	 * Fetches one picture in the background and sets it as a row's background; m_iv_header and
	 * m_filename must be set before execute.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> 
	{ 

		public ImageView m_iv_header;
		public String m_filename;

		@Override
		protected void onPostExecute(Bitmap bitmap) { 
			// On null the position's flag stays set, so that row does not retry until loadData
			// clears the flags.
			if (bitmap != null){     	
				Drawable drawable = new BitmapDrawable(bitmap);
				m_iv_header.setBackgroundDrawable(drawable);
			}
		} 

		@Override 
		protected Bitmap doInBackground(String... args) { 
			Intent intent = new Intent();
			intent.putExtra("filename", m_filename);
			// Only m_filename reaches the service, carried as the filename extra of an Intent.
			return HttpConnService.getInstance().getImage(intent); 
		} 
	} 
	
	
}
