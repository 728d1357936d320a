/*
 * Shows a list of users near the device's current position. A location listener is registered at
 * creation. The first network-provider fix posted to the handler stores the coordinates, stops
 * listening and uploads the position in a background POST. If the server accepts it, a paged
 * request for nearby users follows, and its JSON array body is parsed into Friend objects appended
 * to the shared searchResults list. The adapter renders that list, loading each avatar from the
 * save path or starting a download once per row, and the "more" button fetches further pages until
 * the list reaches the server's reported total.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.syvenia.common.util.Constants;
import com.syvenia.common.util.DateUtils;
import com.syvenia.db.Friend;
import com.syvenia.requestManager.GpsInfoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMembers extends Activity {
	/**
	 * Created on the first loadData call and reused afterwards, so later pages only trigger
	 * notifyDataSetChanged.
	 */
	private MyAdapter1 adapter;
	private double latitude;
	private double longitude;
	private HttpURLConnection conn;
	private Handler mHandler;
	private MyLocationManager myLocationManager;
	private ListView listView;
	private String filename;
	private Bitmap bit;
	private ImageView iv_header;
	/**
	 * Body text of the most recent nearby request, filled in the background and parsed in
	 * onPostExecute; reset before each request so pages are not concatenated.
	 */
	private String responseString = "";
	/**
	 * Single list shared by parsing, the adapter and item clicks, so a click position is also an
	 * index into this list.
	 */
	private List<Friend> searchResults = new ArrayList<Friend>();
	/**
	 * Maps a row position to whether its avatar download was already started, so rebinding a row
	 * does not start a second download.
	 */
	private HashMap<Integer, Boolean> downloadStarted;
	private Friend aFriend;
	/**
	 * Total match count taken from the "Total" response header; it stays 0 until a response with
	 * the expected code arrives.
	 */
	private int gettotal;
	private Button back;
	/**
	 * Cleared when a "more" request starts and set again in getString, so a second tap cannot
	 * request the same page twice.
	 */
	private boolean clikable = true;
	private Button button;
	/**
	 * The only message code the handler reacts to; location updates must be posted with it.
	 */
	public static final int REFRESH_LOCATION = 0x100;
	LocationManager locationManager;
	LocationListener llistener;
	String provider;
	Location location;
	GpsInfoService gpsservice;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearmembers);
		downloadStarted = new HashMap<Integer, Boolean>();
		// The handler runs on the main thread, so location results are handled only after onCreate
		// returns, by which time listView and button are assigned.
		initLogic();
		back = (Button) findViewById(R.id.serch2_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NearMembers.this.finish();
			}
		});

		button = (Button) findViewById(R.id.more);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Requests the next page starting at the current list size. For example, with
				// gettotal 25 and 10 results loaded, the page starts at index 10 and spans
				// GETLOCATIONLENGTH entries.
				if ((searchResults.size() < gettotal) && clikable) {
					nearbyFromIndex(searchResults.size(),
							Constants.GETLOCATIONLENGTH, latitude, longitude);
					Intent intent = new Intent();
					intent.setClass(NearMembers.this, LoadingActivity.class);
					startActivity(intent);
					clikable = false;
				}

			}
		});
		// The loading screen is opened for the initial search; the "more" button opens it again
		// for each further page.
		Intent intent = new Intent();
		intent.setClass(NearMembers.this, LoadingActivity.class);
		startActivity(intent);
		listView = (ListView) findViewById(R.id.nearitemlistview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(NearMembers.this, SerchView.class);
				// Passing Friend as an extra compiles only because Friend is Serializable or
				// Parcelable.
				intent.putExtra("friend", searchResults.get(arg2));
				startActivity(intent);

			}
		});

	}

	public void initLogic() {
		// Fixes from providers other than "network" are ignored and listening continues, so
		// nothing is uploaded until a network fix arrives.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 取得当前位置信息
				case REFRESH_LOCATION:
					Location location = (Location) msg.obj;

					if (location.getProvider().equals("network")) {
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							// Unregisters right after the first accepted fix, so the position is
							// uploaded once per screen.
							myLocationManager.unRegisterListen();
							// 获取当前位置信息
							// 发送周围好友位置请求，并接收保存位置信息
							// 显示周围好友位置信息
							upLoadLoction(latitude, longitude);
						} else {
							Toast.makeText(getApplication(), R.string.noresult,
									Toast.LENGTH_LONG).show();
							NearMembers.this.finish();
						}
					}
				}

			}
		};
		myLocationManager = new MyLocationManager(this, mHandler);
		// 注册监听
		myLocationManager.registerListen();
	}

	protected void onDestroy() {
		// Unregisters again on destroy, which covers the case where no network fix ever arrived.
		myLocationManager.unRegisterListen();
		super.onDestroy();
	}

	private void upLoadLoction(final double latitude, final double longitude) {
		// Without a reported connection only a toast is shown; no request is made and the screen
		// stays open.
		if (CheckNetWork.getInstance(getApplicationContext()).isRecive) {

			final double lati = latitude;
			final double longi = longitude;
			AsyncTask<Void, Void, Void> requestLocationTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					try {
						URL url = new URL("http://s2.nearby.example:7080/alltalkserver/userinfo");
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setConnectTimeout(5000);
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						conn.setRequestProperty("x-syvenia-cert", "YOUR_CERT_TOKEN");
						conn.setRequestProperty("Action", "saveUserLocation");
						conn.setRequestProperty("Appname", "YOUR_APP_NAME");
						// The timestamp uses the device's default time zone, since no zone is set
						// on the formatter.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date currDate = new Date(System.currentTimeMillis());
						Date sendtime = new Date(currDate.getTime());
						String locationSendTime = sdf.format(sendtime);
						// set json data

						JSONObject json = new JSONObject();
						json.put("UserId", MyProfile.getInstance().user
								.getUserId());

						// The mail fields are sent with fixed empty and zero values; only the
						// current coordinates vary.
						json.put("UserMail", "");
						json.put("MailLatitude", "0.0");
						json.put("MailLongitude", "0.0");
						json.put("CurrentlyLatitude", lati);
						json.put("CurrentlyLongitude", longi);
						json.put("Visible", "1");
						json.put("UploadTime", locationSendTime);
						String requestString = json.toString();
						Log.e("--------------requestLocation-json",
								requestString);
						byte[] requestStringBytes = requestString
								.getBytes("UTF-8");
						// The length header counts UTF-8 bytes, not characters, so it matches the
						// body that is written.
						conn.setRequestProperty("Content-length", ""
								+ requestStringBytes.length);
						conn.setRequestProperty("Content-Type",
								"application/octet-stream");
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Charset", "UTF-8");

						// 输出流

						OutputStream outputStream = conn.getOutputStream();
						outputStream.write(requestStringBytes);
						outputStream.close();

						// how to deal with the response
						if (conn.getResponseCode() == 200) {
							String responseCode = conn
									.getHeaderField("responseCode");
							if (responseCode.equals("123456")) {
								// Chains the first page request, starting at GETLOCATIONINDEX,
								// with the same coordinates that were just uploaded.
								nearbyFromIndex(Constants.GETLOCATIONINDEX,
										Constants.GETLOCATIONLENGTH, lati,
										longi);

							} else {
								// 失败
								NearMembers.this.finish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while building, sending or reading the upload closes the
						// screen.
						NearMembers.this.finish();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

				}
			};
			requestLocationTask.execute(null, null, null);
		}
		// 如果没有网络出现提示
		else
			Toast.makeText(getApplicationContext(),
					R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();
	}

	private void nearbyFromIndex(final int startIndex, final int count,
			double latitude, double longitude) {
		final double lati = latitude;
		final double longi = longitude;
		final int start = startIndex;
		// end is exclusive of the count offset: start 10 with count 10 sends endCoordinate 20.
		final int end = count + startIndex;
		responseString = "";
		AsyncTask<Void, Void, Void> requestLocationTask = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {

				try {
					URL url = new URL("http://s2.nearby.example:7080/alltalkserver/userinfo");
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("x-syvenia-cert", "YOUR_CERT_TOKEN");
					conn.setRequestProperty("Action", "findNearByCurrentlyLoc");
					conn.setRequestProperty("Appname", "YOUR_APP_NAME");
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date currDate = new Date(System.currentTimeMillis());
					Date sendtime = new Date(currDate.getTime());
					String locationGetTime = sdf.format(sendtime);
					// set json data
					JSONObject json = new JSONObject();
					json.put("UserId", MyProfile.getInstance().user.getUserId());
					json.put("CurrentlyLatitude", lati);
					json.put("CurrentlyLongitude", longi);
					json.put("UploadTime", locationGetTime);
					json.put("startCoordinate", start);
					json.put("endCoordinate", end);
					String requestString = json.toString();
					byte[] requestStringBytes = requestString.getBytes("UTF-8");
					conn.setRequestProperty("Content-length", ""
							+ requestStringBytes.length);
					conn.setRequestProperty("Content-Type",
							"application/octet-stream");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");

					// 输出流
					OutputStream outputStream = conn.getOutputStream();
					outputStream.write(requestStringBytes);
					outputStream.close();

					// how to deal with the response
					if (conn.getResponseCode() == 200) {
						String responseCode = conn
								.getHeaderField("responseCode");
						// gettotal is updated only when the code matches, but the body is read on
						// every 200, so results can be listed while the total is still the old
						// value.
						if (responseCode.equals("123456")) {
							String total = conn.getHeaderField("Total");
							gettotal = Integer.parseInt(total);
						}
						InputStream stream = conn.getInputStream();
						InputStreamReader in = new InputStreamReader(stream);
						// 读字符串流
						BufferedReader buffere = new BufferedReader(in);
						// 取得字符
						String content = null;
						while ((content = buffere.readLine()) != null) {
							// Each line is appended with a newline; JSONArray parsing ignores that
							// whitespace.
							responseString += (content + "\n");
						}
						buffere.close();
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				try {
					// Runs on the main thread; an empty body makes JSONArray throw JSONException,
					// which getString reports with a toast.
					getString(responseString);
				} catch (NullPointerException e) {
					Toast.makeText(getApplication(), R.string.noresult,
							Toast.LENGTH_LONG).show();
					NearMembers.this.finish();
				}

			}

		};
		requestLocationTask.execute(null, null, null);
	}

	/**
	 * Each element must have every key read below, or getString throws JSONException and stops;
	 * elements added before the failing one stay in the list.
	 */
	private void getString(String response) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String idString = object.getString("id");
				String disPlayName = object.getString("name");
				String discribe = object.getString("intro");
				String speak = object.getString("speak");
				String learn = object.getString("learn");
				int gender = object.getInt("gender");
				String country = object.getString("country");
				Double distance = object.getDouble("Distance");
				String locationLastUploadTime = object
						.getString("LastUploadTime");
				Friend afriend = new Friend();
				afriend.setFriendDisplayName(disPlayName);
				afriend.setFriendUserId(idString);
				afriend.setDescribe(discribe);
				afriend.setGender(gender);
				afriend.setSpeak(speak);
				afriend.setLearn(learn);
				afriend.setCountry(country);
				afriend.setDistance(distance);
				afriend.setLocationLastUploadTime(locationLastUploadTime);
				searchResults.add(afriend);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplication(), R.string.noresult,
					Toast.LENGTH_LONG).show();
		}
		// Hides "more" once loaded results reach the total; if gettotal is still 0, it is hidden
		// after the first page.
		if (searchResults.size() >= gettotal) {
			button.setVisibility(View.GONE);
		}
		loadData();
		// Re-enabled only after parsing, so the "more" button works again even when parsing
		// failed.
		clikable = true;

	}

	/**
	 * Resolves both paths canonically and accepts the name only if its parent is exactly the save
	 * directory. "profilepic_7_small.png" passes, while names containing "../" or a subdirectory
	 * return false. An IOException also returns false.
	 */
	private boolean isInsideSavePath(String name) {
		try {
			File base = new File(HttpConnService.getInstance().savePath + "/")
					.getCanonicalFile();
			File target = new File(HttpConnService.getInstance().savePath
					+ "/" + name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Must be called on the main thread, because it binds or refreshes the ListView.
	 */
	public void loadData() {
		if (adapter == null) {
			adapter = new MyAdapter1(this, searchResults);
			listView.setAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Callers set m_iv_header and m_filename before execute; the image is fetched by file name
	 * through HttpConnService, and on success its corners are rounded with radius 8 and it is set
	 * on the captured view.
	 */
	public class DownloadImgTask extends
			AsyncTask<String, Float, Bitmap> {
		public ImageView m_iv_header;
		public String m_filename;

		@Override
		protected void onPostExecute(Bitmap bit) {
			if (bit != null) {
				@SuppressWarnings("deprecation")
				Drawable drawable = new BitmapDrawable(
						HttpConnService.toRoundCorner(bit, 8));
				m_iv_header.setBackgroundDrawable(drawable);
			}
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Intent imageintent = new Intent();
			imageintent.putExtra("filename", m_filename);
			Bitmap bm = HttpConnService.getInstance().getImage(imageintent);
			return bm;
		}
	}

	private class MyAdapter1 extends BaseAdapter {

		/**
		 * 本类会对ListView进行填充
		 */
		private LayoutInflater mInflater;
		/**
		 * Holds the same list object as searchResults, so appends there appear after
		 * notifyDataSetChanged.
		 */
		private List<Friend> mData = null;

		public MyAdapter1(Context context, List<Friend> fs) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = fs;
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
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		public void addItem(Friend item) {
			mData.add(item);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			View view = mInflater.inflate(R.layout.nearitem, null);
			// iv_header is a shared field overwritten for each row, so the download task keeps its
			// own reference in m_iv_header.
			iv_header = (ImageView) view.findViewById(R.id.iv_header);
			ImageView iv_gender = (ImageView) view.findViewById(R.id.iv_gender);
			TextView tv_username = (TextView) view
					.findViewById(R.id.tv_username);
			TextView tv_distance = (TextView) view
					.findViewById(R.id.tv_distance);
			TextView tv_describe = (TextView) view
					.findViewById(R.id.tv_describe);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

			aFriend = mData.get(position);
			tv_username.setText(aFriend.getFriendDisplayName());

			Double distance = aFriend.getDistance();
			// The distance value is shown unformatted with a unit, for example 1.5 becomes "1.5
			// km".
			String distanceContent = distance + " km";
			tv_distance.setText(distanceContent);
			// org.json's getString returns the text "null" for a JSON null, so that value is shown
			// as an empty description.
			if (aFriend.getDescribe().equals("null")) {
				tv_describe.setText("");
			} else {
				tv_describe.setText(aFriend.getDescribe());
			}
			String lastDate = DateUtils.stringFromDate(
					aFriend.getLocationLastUploadTime(), getBaseContext());
			tv_date.setText(lastDate);

			// 1 = male, 2 = female
			int gender_flag = aFriend.getGender();
			// Gender values other than 1 or 2 leave the layout's default gender image.
			if (gender_flag == 1) {
				iv_gender.setImageResource(R.drawable.man);
			} else if (gender_flag == 2) {

				iv_gender.setImageResource(R.drawable.woman);

			}
			filename = "profilepic_" + aFriend.getFriendUserId() + "_small.png";

			DownloadImgTask task = new DownloadImgTask();
			task.m_iv_header = iv_header;
			task.m_filename = filename;

			// 这里进行图片的缩放
			BitmapFactory.Options opts = new BitmapFactory.Options();
			boolean inSavePath = isInsideSavePath(filename);
			if (inSavePath) {
				// The first pass reads only the image size; computeSampleSize then picks a sample
				// rate that keeps the decoded image near 80 * 480 = 38400 pixels before the real
				// decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(HttpConnService.getInstance().savePath
						+ "/" + filename, opts);
				opts.inSampleSize = Size.computeSampleSize(opts, -1, 80 * 480);
				opts.inJustDecodeBounds = false;
			}
			if (downloadStarted.get(position) == null) {
				downloadStarted.put(position, false);
			}
			// Reset so that a bitmap decoded for an earlier row is never shown on this one.
			bit = null;
			if (inSavePath) {
				try {
					bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath
							+ "/" + filename, opts);
				} catch (OutOfMemoryError e) {

				}
			}
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(
						HttpConnService.toRoundCorner(bit, 8));
				iv_header.setBackgroundDrawable(drawable);
			} else if (inSavePath && (bit == null) && !downloadStarted.get(position)) {
				// download the picture only once per row
				downloadStarted.put(position, true);
				task.execute("http://www.nearby.example/youcast/mediamessages/"
						+ task.m_filename);
			}
			return view;
		}
	}
}
