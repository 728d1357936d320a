/*
 * Startup screen that decides where the app goes next. In onCreate it checks Google Play services
 * and, if they are present, reads a cached GCM registration id from shared preferences,
 * registering again in the background when none is valid for the installed versionCode. It also
 * creates the local SQLite tables on a background thread. Then it reads the stored user: a saved
 * user with a non-empty id goes to MainIvm, and an empty id goes to Registe. With no saved user
 * and a network, it asks the server for this device's user id and display name, then routes to
 * Registe or to MainIvm.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvenia.common.util.Constants;
import com.syvenia.db.DBOpenHelper;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

public class Prepare extends Activity {

	public String userID;
	public String disPlayName;
	/**
	 * Set in onCreate to whether Play services were available; the GCM steps run only when it is
	 * true.
	 */
	boolean checked = false;
	public List<String> values;
	public UserDao dao;
	public String android_id;
	Context context;
	GoogleCloudMessaging gcm;
	/**
	 * Written by getRegistrationId on the UI thread and by the registration task on a background
	 * thread.
	 */
	String regid;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key for the versionCode the cached id was saved under, so an app update forces a new
	 * registration.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		MyProfile.getInstance().myContext = getBaseContext();
		AbstractWeibo.initSDK(this);
		context=getApplicationContext();
		if(checkPlayServices()){
			checked=true;
			
			gcm=GoogleCloudMessaging.getInstance(this);			
			regid=getRegistrationId(context);
			Log.v("\u0152\u201c\u00f8\u00a5\u00f8\u00a5regid", regid+"");
			// An empty string means no id is cached for the current app version, so a new
			// registration is started.
			if(regid.isEmpty()){
				registerInBackground();
				
				Log.v("\u221a\u00aa\u201d\u2013regid\u201d\u00b6\u220f\u221a\u00f7\u00a5\u2013\u2013\u2019\u201a\u00bf\u00d4\u221e\u00b0", "\u00b5\u03a9\u222b\u00db\u00c3\u00ae\u00bb\u2022\u25ca\u00a2\u2264\u00b7\u201c\u00aa\u220f\u02c6\u00bb\u02dd");	
			}
		}else{
			checked=false;
		}
		// Every statement uses IF NOT EXISTS, so running this on each launch leaves existing
		// tables and rows untouched; the code below does not wait for it to finish.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				DBOpenHelper dbHelper = new DBOpenHelper(getBaseContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL("CREATE TABLE  IF NOT EXISTS  userInfo (userId text primary key not null,userIdSecond text, displayName text, pushNotificationId text, deviceId text, userAccountStatus text, password text, headImage text, gender integer)");
				db.execSQL("CREATE TABLE  IF NOT EXISTS friend (friendUserId text primary key not null,friendUserType integer,friendDisplayName text,headImage text,gender integer,age integer)");
				db.execSQL("CREATE TABLE IF NOT EXISTS chatmessage(id integer primary key autoincrement,msgID text,friendUserID text,msgInOrOut integer,type integer,status integer,textContent text,largeImage text,largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)");
				db.execSQL("CREATE TABLE IF NOT EXISTS messageSession(sessionId text primary key not null,friendUserID text,friendDisplayName text,latestMsgBody text)");
				db.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute(null, null, null);

		// Sent to the server as the Deviceuuid header so the server can find this device's user.
		android_id = Settings.Secure.getString(
				getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		dao = new UserDao(getBaseContext());
		// Only the first stored row counts as the current user.
		List<User> u = dao.getUser();
		if (u.size() > 0) {
			User user = u.get(0);
			// A stored row with an empty id is treated as a registration that never finished, so
			// the user goes to Registe.
			if (user.getUserId().length() > 0) {
				MyProfile.getInstance().user = user;// 设置当前用户信息
				Intent i = new Intent();
				i.setClass(this, MainIvm.class);
				startActivity(i);
				
				// Finishing removes this screen from the back stack, so Back does not return here.
				finish();
			} else {
				Intent i = new Intent();
				i.setClass(this, Registe.class);
				startActivity(i);

				finish();
			}

		} else {
			//没网时
			if(!CheckNetWork.getInstance(getApplicationContext()).isRecive){
				Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable,	Toast.LENGTH_LONG).show();
			}else{
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					Hashtable<String, String> table = new Hashtable<String, String>();
					table.put("RequestName", "1");
					try {
						URL urlHttp = new URL(
								"http://api.chat-server.example:7080/alltalkserver/userinfo");
						HttpURLConnection url_con = (HttpURLConnection) urlHttp
								.openConnection();
						url_con.setRequestMethod("GET");
						url_con.setConnectTimeout(5000);
						url_con.setRequestProperty("x-syvenia-cert",
								"YOUR_CERT_TOKEN");
						url_con.setRequestProperty("Deviceuuid", android_id);
						Log.v("android_id--\u00ab\u00ce\u00ab\u00db\u00f7\u00c6\u00ab\u221e\u2248\u2202", android_id);
						url_con.setRequestProperty("Action", "getuid");
						Log.v("\u2026\u00cb\u00f7\u221alaction---getuid", "-----------------");
						url_con.setRequestProperty("Appname", "ivmessenger");
						// The first getResponseCode sends the request; the second call below
						// reuses the same response.
						Log.v("Prepare--Code",url_con.getResponseCode()+"");
						if (url_con.getResponseCode() == 200) {

							// The server returns the identity in the Userid and Displayname
							// response headers, not in a body.
							userID = url_con.getHeaderField("Userid");
							MyProfile.getInstance().userid = userID;
							Log.v("appstar-\u201d\u221a\u00aa\u00dfID", userID);
							disPlayName = url_con.getHeaderField("Displayname");
							// An id without a display name means the device is known but has no
							// name yet, so the id is passed on as the "userid" extra that Registe
							// reads.
							if (userID.length() > 0 && disPlayName == null) {
								Intent i = new Intent();
								i.setClass(Prepare.this, Registe.class);
								i.putExtra("userid", userID);
								Log.v("appstar-\u201d\u221a\u00aa\u00df\u25ca\u00a2\u2264\u00b7\u00b5\u0192ID",
										userID);
								startActivity(i);
								finish();
							} else if (userID.length() > 0&& disPlayName.length() > 0) {
								Log.v("appstar-\u00bf\u0153\u201d\u221a\u00aa\u00df\u00a1\u00c0",
										"\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122");
								User u = new User();
								u.setUserId(userID);
								u.setDisplayName(disPlayName);
								dao.insert(u);
								MyProfile.getInstance().user = u;
								Intent i1=new Intent();
								i1.setClass(Prepare.this, MainIvm.class);
								startActivity(i1);
								finish();
							}
						} else {
							Log.v("appstar-\u25ca\u00a2\u2264\u00b7\u00a0\u00df\u221e\u2039",
									"failed\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122\u00b0\u2122");
						}
						url_con.disconnect();

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread and reads disPlayName as set by doInBackground; a name
					// triggers two HttpConnService commands with the user id. When the Registe
					// branch was taken, disPlayName is null but the activity is already finishing,
					// so no toast appears.
					if (disPlayName != null && disPlayName.length() > 0) {
						Intent i = new Intent();
						i.putExtra("id", userID);
						HttpConnService.getInstance().startCommand(
								11, i);

						Intent intent = new Intent();
						intent.putExtra("id", userID);
						HttpConnService.getInstance().startCommand(
								Constants.GetProfileById, intent);
					} else if (!isFinishing()) {
						// no screen was reached: the request failed, told as without a network
						Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable,	Toast.LENGTH_LONG).show();
					}
				}
			}.execute(null, null, null);
		}
		}
	}
	
    private boolean checkPlayServices() {
        // Any result other than SUCCESS, including ones the user could resolve, returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
           return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached id only if it was stored under the current versionCode; otherwise it
     * returns "". For example, an id saved under version 3 while version 4 is installed yields "".
     */
    private String getRegistrationId(Context context)
    {
        SharedPreferences prefs =getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("MainIvm", "Registration not found.");
            return "";
        }
        // A missing version entry reads as Integer.MIN_VALUE, so it fails to match an ordinary
        // versionCode.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion =getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("MainIvm", "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Both the read and the store use this file, named after Registe's simple class name and
     * private to the app.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(Registe.class.getSimpleName(),
                MODE_PRIVATE);
    }
    
    /**
     * Reads versionCode for this app's own package; a NameNotFoundException is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
        	PackageInfo packageInfo=context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        	return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Gets the GCM instance if onCreate did not, registers with the sender id, then stores the id
     * with the current version. On IOException nothing is stored, so the next launch tries again;
     * the returned message is ignored.
     */
    private void registerInBackground(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	
            }
        }.execute(null, null, null);
    }
    
    private void sendRegistrationIdToBackend() {
    }
    
    /**
     * The id and the version are written in one commit so getRegistrationId can check them
     * together; commit writes synchronously, which is done here on the registration background
     * thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("MainIvm", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

}
