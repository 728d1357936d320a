/*
 * Searches a remote user directory by name, lists the matches, and can store a chosen match
 * locally as a friend or a stranger. The serch handler starts a loading screen and, for names of
 * four or more characters, sends a GET request on a background thread. Its onPostExecute clears
 * searchResults and passes the reply to getString, which parses a JSON array into Friend objects
 * and then calls loadData. loadData turns each Friend into a map of display strings and binds them
 * to the list through MyAdapter; clicking a row opens SerchView with that Friend. MyAdapter shows
 * a saved avatar file when one decodes, otherwise it starts a DownloadImgTask, tracked per
 * position in downloadStarted, which loadData clears; showDialog stores the row at selectedIndex
 * through FriendDao, broadcasts a refresh and rebuilds the list.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.common.util.Contact;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serch extends Activity {
	public final static String HTTP_POOL_PARAM_KEYWORD = "HttpPoolParam";
	/**
	 * Static, so it is shared by every instance of this activity; it indexes searchResults and is
	 * only meaningful until searchResults is changed again.
	 */
	public static int selectedIndex = -1;// 记录选中的好友index
	/**
	 * Dialog labels whose order must match the switch cases in showDialog: 0 adds a friend and 1
	 * adds a stranger.
	 */
	private String[] items;
	public ImageView m_iv_header;
	public HttpURLConnection conn;
	public String responseString;
	public String m_filename;
	private Friend aFriend;
	private Map<String, Object> listItem;
	private List<Contact> contacts;
	private List<Map<String, Object>> listItems;
	public EditText e_t;
	public String name;
	private MyAdapter adapter;
	private Bitmap bit;
	private LayoutInflater mInflater;
	/**
	 * Keyed by list position, not by user id; loadData clears it so a freshly bound list may
	 * download again.
	 */
	private HashMap<Integer, Boolean> downloadStarted;
	/**
	 * Backs the list: listItems is built in the same order, so a row position is also an index
	 * here.
	 */
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serch);
		downloadStarted = new HashMap<Integer, Boolean>();

		items = new String[] { getResources().getString(R.string.atof), getResources().getString(R.string.atos) };
		e_t = (EditText) this.findViewById(R.id.editText1);
	}
	
	/**
	 * Rebuilds listItems from searchResults on every call and installs a new adapter, so it must
	 * run after any change to searchResults for rows and indexes to stay aligned.
	 */
	public void loadData(){
		downloadStarted.clear();
		listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < searchResults.size(); i++) {
			aFriend = searchResults.get(i);
			listItem = new HashMap<String, Object>();
			listItem.put("personName", aFriend.getFriendDisplayName()); // 取得一位联系人的显示名称
			listItem.put("personId", aFriend.getFriendUserId());
			listItem.put("describe", aFriend.getDescribe());
			// 取得用户语言显示
			String jixi_speak = aFriend.getSpeak();
			String learn = null;
			// "0" or an empty value means no languages. Otherwise field 0 is skipped and each
			// later field is a 1-based index into the profile's speaks list. For example, "x;2;5"
			// reads entries 1 and 4 and joins their names with commas. With no ";" the loop never
			// runs, learn stays null and null is stored.
			if (jixi_speak.equals("0") || jixi_speak.equals("")) {
				learn = "";
			} else {
				// 以";"分隔的语言编号，第一段之后为编号（从1开始）
				String[] arr = jixi_speak.split(";");
				String speak_tv = "";
				for (int j = 0; j < arr.length - 1; j++) {
					int index = Integer.parseInt(arr[j + 1]) - 1;
					speak_tv += MyProfile.getInstance().speaks.get(index).getSpeak_name() + ",";
					// Trimming the trailing comma on every pass leaves learn holding the full
					// joined list after the last pass.
					learn = speak_tv.substring(0, speak_tv.length() - 1);
				}
			}
			listItem.put("speak", learn);
			// 取得用户学习语言显示
			String jixi_learn = aFriend.getLearn();
			String learns = null;
			// Same format and handling as the spoken languages above, with the same null case when
			// there is no ";".
			if (jixi_learn.equals("0") || jixi_learn.equals("")) {
				learns = "";
			} else {
				String[] arr = jixi_learn.split(";");
				String speak_tv = "";
				for (int j = 0; j < arr.length - 1; j++) {
					int index = Integer.parseInt(arr[j + 1]) - 1;
					speak_tv += MyProfile.getInstance().speaks.get(index).getSpeak_name() + ",";
					learns = speak_tv.substring(0, speak_tv.length() - 1);
				}
			}
			listItem.put("learn", learns);
			listItem.put("gender", aFriend.getGender());
			listItems.add(listItem);
		}
		ListView listview=(ListView)findViewById(R.id.listview);
		// arg2 is the clicked row position, used directly as the index into searchResults.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				selectedIndex = arg2;
				Intent intent = new Intent(Serch.this, SerchView.class);
				// Passing a Friend as an extra requires Friend to be Serializable or Parcelable.
				intent.putExtra("friend", searchResults.get(selectedIndex));
				startActivity(intent);
			}
			});
		listview.setAdapter(new MyAdapter(this, listItems));
	}

	public void btn_back(View v) {
		finish();
	}

	/**
	 * Click handler for the search button; the View argument is the clicked view and is not read.
	 */
	public void serch(View v) {
		// 检测是否连接网络
		if (!CheckNetWork.getInstance(getApplicationContext()).isRecive) {
			Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable,
					Toast.LENGTH_LONG).show();
		} else {
			// 开始等待对话框
			Intent intent = new Intent();
			// The loading activity starts before the length check, so it also starts when the name
			// is too short.
			intent.setClass(this, LoadingActivity.class);
			startActivity(intent);
			name = e_t.getText().toString();
			
			// Names shorter than four characters only show a toast; no request is sent.
			if(name.length()<4){
				Toast.makeText(Serch.this, R.string.atlfc, Toast.LENGTH_LONG).show();				
			}else{
			// Reset before the request so a failed or non-200 reply leaves an empty string for
			// getString.
			responseString = "";
			// doInBackground runs off the main thread and writes conn and responseString;
			// onPostExecute runs on the main thread after it and reads responseString.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
						try {
							URL url = new URL(
									"http://server.example:7080/alltalkserver/userinfo");
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							// The connect timeout is 5000 ms; no read timeout is set.
							conn.setConnectTimeout(5 * 1000);
							conn.setRequestProperty("x-syvenia-cert",
									"YOUR_CERT_TOKEN");
							// The search term and the server action travel as request headers, not
							// as query parameters.
							conn.setRequestProperty("UserName", name);
							conn.setRequestProperty("Action", "getUsersLikeName");
							conn.setRequestProperty("Appname", "YOUR_APP_NAME");
							Log.v("serch-responsecode", "---"
									+ conn.getResponseCode() + "");
							// Only a 200 reply sets responseString. Otherwise it stays empty, which
							// getString reports as no result.
							if (conn.getResponseCode() == 200) {
								InputStream inStream = conn.getInputStream();
								// Reads in 1024-byte chunks until read returns -1, accumulating
								// the whole body before decoding it.
								byte buffer[] = new byte[1024 * 1];
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								int len;
								while ((len = inStream.read(buffer)) != -1) {
									out.write(buffer, 0, len);
								}
								inStream.close();
								// Decoded with the platform default charset.
								responseString = new String(out.toByteArray());
								Log.v("kankanstringba-serch", responseString);
							}
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// Cleared first so results from an earlier search do not accumulate.
						searchResults.clear();
						// A parse that throws NullPointerException shows the no-result toast
						// instead.
						getString(responseString);
					} catch (NullPointerException e) {
						e.printStackTrace();
						Toast.makeText(getApplication(),R.string.noresult,
								Toast.LENGTH_LONG).show();
					}
				}
			}.execute(null, null, null);
			}
			
		}

	}

	 /**
	  * Each array element must supply id, name, intro, speak, learn, gender and country. A missing
	  * key throws JSONException, which ends the loop but keeps the Friends already added. An empty
	  * reply also throws JSONException, which shows the no-result toast.
	  */
	 public void getString(String string){
		 try{
			 JSONArray array=new JSONArray(string); 
    	   int size=array.length(); 
    	   for(int i=0;i<size;i++){ 
    	    JSONObject json=array.getJSONObject(i);
    	    String idString=json.getString("id");
    	    String disPlayName=json.getString("name");
    	    String describe=json.getString("intro");
    	    String speak=json.getString("speak");
    	    String learn=json.getString("learn");
    	    Integer gender=json.getInt("gender");
    	    String country=json.getString("country");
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
    	  }
    	  catch(JSONException e){
    	   e.printStackTrace();
			Toast.makeText(getApplication(),R.string.noresult,
					Toast.LENGTH_LONG).show();
    	  } 
    	  
    	  // Outside the try block, so the list is rebuilt after a full, partial or failed parse,
    	  // which shows an empty list when nothing was parsed.
    	  loadData();
		 
	 }
	 
	 /**
	  * Shows the items as a list dialog; "which" is the chosen label's index and acts on the
	  * result at selectedIndex.
	  */
	 private void showDialog() {
			new AlertDialog.Builder(this)
					.setTitle(R.string.friend)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// 好友
								// The type is set on the search result before any check, so it
								// stays set even when nothing is stored.
								searchResults.get(selectedIndex).setFriendType(Constants.FriendType);
								// 判断数据库中是否有此好友
								String selfid = MyProfile.getInstance().user
										.getUserId();
								FriendDao dao = new FriendDao(getBaseContext());
								
								List<Friend> friendList = dao
										.getFriendByID(searchResults
												.get(selectedIndex)
												.getFriendUserId());
								Log.v("friendList------------------------------------", ""+friendList);
								// 如果数据库中此好友且不在黑名单中，则不进行增加或修改
								if (friendList.size() != 0
										&& dao.getFriendByType(Constants.BlockType) == null){
									if (friendList.size() > 0){
										Toast.makeText(getApplicationContext(),
										R.string.friendexist,
										Toast.LENGTH_LONG).show();
									}
								// 添加自己为好友
								}else if (searchResults.get(selectedIndex)
									.getFriendUserId().equals(selfid)){
									Toast.makeText(getApplicationContext(),
											R.string.caddy,
											Toast.LENGTH_LONG).show();
														
								} else {
									if (searchResults.get(selectedIndex).getFriendType() == Constants.BlockType) {
										dao.updateFriend(searchResults.get(selectedIndex));
									} else {
										dao.insertFriend(searchResults.get(selectedIndex));
									}
									// 通知刷新主页面
									Intent mIntent=new Intent("UPdateall");
									// Broadcasts the action "UPdateall" so that registered
									// receivers can refresh.
									sendBroadcast(mIntent);
									Log.v("add a friend", ""+searchResults.get(selectedIndex));
									// 删除搜索结果集
									searchResults.remove(searchResults.get(selectedIndex));
									loadData();
									HttpConnService.updatefriendlist();
								}
								break;
							case 1:// 陌生人
								// Unlike the friend case, a new Friend is built that copies only
								// the id, display name and type, so the stored stranger has no
								// description, gender, languages or country.
								searchResults.get(selectedIndex).setFriendType(Constants.StrangerType);
								// 判断数据库中是否有此陌生人，如果有，则不进行添加
								String friendid = searchResults.get(
										selectedIndex).getFriendUserId();
							    String selfid1=MyProfile.getInstance().user.getUserId();
								String friendname = searchResults.get(
										selectedIndex).getFriendDisplayName();
								Integer friendtype = searchResults.get(
										selectedIndex).getFriendType();
								Log.v("friendid", friendid);
								Log.v("friendname", friendname);
								Log.v("friendtype", ""+friendtype);
								Friend friend = new Friend();
								friend.setFriendUserId(friendid);
								friend.setFriendDisplayName(friendname);
								friend.setFriendType(friendtype);
								FriendDao dao1 = new FriendDao(getBaseContext());
								List<Friend> friendList1 = dao1.getFriendByID(friendid);
								// Same existence and self checks as the friend case.
								if (friendList1.size() != 0 && dao1.getFriendByType(Constants.BlockType) == null){
									if (friendList1.size() > 0){
										Toast.makeText(getApplicationContext(), R.string.friendexist,
												Toast.LENGTH_LONG).show();
									}
									// 添加自己
								}else if (friendid.equals(selfid1)) {
										Toast.makeText(getApplicationContext(),
												R.string.caddy,
												Toast.LENGTH_LONG).show();
											
								} else {
									if (friend.getFriendType() == Constants.BlockType) {
										dao1.updateFriend(friend);
									} else {
										dao1.insertFriend(friend);
									}
									dao1.insertFriend(friend);
									Log.v("\u2264\u00c2\u00bb\u00ce\u03a9\u00af\u00bb\u2022\u221a\u00aa\u201d\u2013\u2248\u2202\u00a3\u00b0--moshengren", ""+dao1.getAllFriend());
								// 通知刷新主页面
								Intent mIntent=new Intent("UPdateall");
								sendBroadcast(mIntent);
								Log.v("add a friend", friendid);
								// 删除搜索结果集
								searchResults.remove(searchResults.get(selectedIndex));
								Log.v("\u0153\u02da\u2265\u02dd\u03c0\u02dd\u222b\u00db\u0192\u00ff\u00a3\u00b0--moshengren", ""+String.valueOf(searchResults));								
								loadData();
								HttpConnService.updatefriendlist();
								}
								break;
							default:
								break;
							}

						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								// Cancel only dismisses; no result or stored data changes.
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}

	 /**
	  * The caller must set m_iv_header and m_filename before execute. doInBackground fetches the
	  * image through HttpConnService by filename, and onPostExecute applies it on the main thread
	  * with corners rounded at radius 8, or does nothing when the result is null.
	  */
	 public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {
			public ImageView m_iv_header;
			public String m_filename;
			@Override
			protected void onPostExecute(Bitmap bit) {
				if (bit != null) {
					Drawable drawable = new BitmapDrawable(
							HttpConnService.toRoundCorner(bit,8));
					m_iv_header.setBackgroundDrawable(drawable);
				}
			}

			@Override
			protected Bitmap doInBackground(String... arg0) {
				Intent intent = new Intent();
				intent.putExtra("filename", m_filename);
				return HttpConnService.getInstance().getImage(intent);
			}
		}

		/**
		 * Holds a reference to the list passed in, without copying it; every item id is 0.
		 */
		private final class MyAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private List<Map<String, Object>> mData;

			public MyAdapter(Context context, List<Map<String, Object>> data) {
				this.mInflater = LayoutInflater.from(context);
				this.mData = data;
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
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// 如果缓存convertView为空，则需要创建View
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.serchitem, null);
					holder = new ViewHolder();
					holder.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
					holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
					holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
					holder.tv_learn = (TextView) convertView.findViewById(R.id.tv_learns);
					holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
					holder.tv_speak = (TextView) convertView.findViewById(R.id.tv_speak_s);
					// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Map<String, Object> temp = mData.get(position);
				// 设置缓存UI的值
				try {
					holder.tv_username.setText(temp.get("personName").toString());
					holder.tv_learn.setText(temp.get("learn").toString());
					holder.tv_describe.setText(temp.get("describe").toString());
					holder.tv_speak.setText(temp.get("speak").toString());
				} catch (NullPointerException e) {
				}

				// Gender 1 shows the man icon and 2 the woman icon; any other value leaves the
				// image view as it was.
				int gender_flag = (Integer) (temp.get("gender"));
				if (gender_flag == 1) {
					holder.iv_gender.setImageResource(R.drawable.man);
				} else if (gender_flag == 2) {
					holder.iv_gender.setImageResource(R.drawable.woman);
				}

				String filename = "profilepic_"
						+ temp.get("personId").toString() + "_small.png";
				// A filename with a directory part, or one equal to "." or "..", returns the row
				// without any avatar or download.
				if (!isPlainFileName(filename)) {
					return convertView;
				}
				DownloadImgTask task = new DownloadImgTask();
				task.m_iv_header = holder.iv_header;
				task.m_filename = filename;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This decode only reads the image bounds and allocates no pixels; inSampleSize is
				// then derived from those bounds with a budget of 160 * 240 = 38400 pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(
						HttpConnService.getInstance().savePath + "/"+ filename, opts);
				opts.inSampleSize = Size.computeSampleSize(opts, -1, 160 * 240);
				opts.inJustDecodeBounds = false;

				// 判断是否加载过图片了，如果没有，从网络下载
				if (downloadStarted.get(position) == null)
					downloadStarted.put(position, false);
				bit = null;
				// A missing file yields null, and running out of memory is also treated as no
				// image, which leads to the download path.
				try {
					bit = BitmapFactory.decodeFile(
							HttpConnService.getInstance().savePath + "/"
									+ filename, opts);
				} catch (java.lang.OutOfMemoryError e) {
				}
				if (bit != null) {
					Drawable drawable = new BitmapDrawable(HttpConnService
							.toRoundCorner(bit, 8));
					holder.iv_header.setBackgroundDrawable(drawable);
				} else {
					// At most one download per position until loadData binds the list again;
					// later views decode the saved file instead.
					if (bit == null && !downloadStarted.get(position)) {
						downloadStarted.put(position, true);
						task.execute("http://media.example/youcast/mediamessages/"
								+ task.m_filename);
					}
				}

				return convertView;
			}

		}

		/**
		 * The name must be equal to its own File.getName(), so "a/b.png" (whose name is "b.png")
		 * is rejected, and empty, "." and ".." names are rejected too.
		 */
		private static boolean isPlainFileName(String name) {
			return name.length() > 0 && name.equals(new File(name).getName())
					&& !name.equals(".") && !name.equals("..");
		}

		/**
		 * Caches the row's child views so findViewById runs only once per inflated row.
		 */
		public static class ViewHolder {
			public ImageView iv_header;
			public ImageView iv_gender;
			public TextView tv_describe;
			public TextView tv_learn;
			public TextView tv_username;
			public TextView tv_speak;
		}

}
