/*
 * Sends a single user-info request to the server and reports the outcome by broadcast. It uses a
 * lazily created shared instance that also holds a queue of RequestTask objects. On HTTP 200 it
 * reads the Userid and Displayname response headers and adds each non-empty one to the
 * GetUserInfoFinished intent.
 */
package com.syvenia.requestManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.syvenia.talkall.MyProfile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class RequestSingle extends Activity {
	private static RequestSingle instance = null;
	
	public static RequestSingle getInstance(){
		if(instance == null){
			instance = new RequestSingle();
			// The task list is created only here, so addDownloadTask needs an instance obtained
			// through getInstance.
			requestTasks = new LinkedList<RequestTask>(); 
		}		
		return instance;
	}
	
	private static LinkedList<RequestTask> requestTasks ;
	
	public void addDownloadTask(RequestTask downloadTask){
		Log.v("test1111","addDownloadTask");
		synchronized (requestTasks){
				requestTasks.addLast(downloadTask);			
		}
	}
	
	/**
	 * Blocks on network I/O, so it must run off the main thread. A connect failure, a timeout or
	 * an exception from MyProfile skips the broadcast entirely. A non-200 status still broadcasts
	 * the intent, without extras.
	 */
	public void GetUserInfoFromServer(){
		try
		{
			URL url;
			HttpURLConnection conn;
			url = new URL("http://s2.example:7080/alltalkserver/userinfo");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			
			conn.setRequestProperty("x-syvenia-cert","YOUR_CERT_TOKEN");
			// Deviceuuid is set to the installed app's uid taken from its ApplicationInfo.
			int uid = MyProfile.getInstance().myContext.getPackageManager().getApplicationInfo(MyProfile.getInstance().myContext.getPackageName(), PackageManager.GET_ACTIVITIES).uid;
			String deviceid = String.valueOf(uid);
			conn.setRequestProperty("Deviceuuid",deviceid);	
			conn.setRequestProperty("Action","getuid");
			conn.setRequestProperty("Appname","ivmessenger");			
			
			Intent mIntent = new Intent("GetUserInfoFinished");
			
			System.out.print("resultCode"+conn.getResponseCode());
			if(conn.getResponseCode() == 200)
			{					
				String userID = conn.getHeaderField("Userid");
				
				if(userID != null && userID.length()>0){mIntent.putExtra("Userid",userID);}
				
				String displayName = conn.getHeaderField("Displayname");

				if(displayName != null && displayName.length()>0){mIntent.putExtra("Displayname",displayName);}
				
			}
			
			conn.disconnect();
			MyProfile.getInstance().myContext.sendBroadcast(mIntent);
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
}
