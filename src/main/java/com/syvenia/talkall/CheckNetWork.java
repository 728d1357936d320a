/*
 * Watches connectivity broadcasts through a lazily created singleton whose receiver is registered
 * on the context passed first. Three flags track the state: isRecive marks that a network has been
 * seen, reConnect marks that an outage has happened since then, and connectedOnce limits the
 * reconnect to one attempt per recovery. When the network is lost after having been up, a toast is
 * shown and a reconnect is armed; when the network returns after that, HttpConnService.connect is
 * called.
 */
package com.syvenia.talkall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class CheckNetWork {

	/**
	 * Static so that the static unregisterReceiver can reach the receiver.
	 */
	static BroadcastReceiver connectionReceiver;
	private static CheckNetWork instance = null;
 	Boolean isRecive = false;//检测断网
	Boolean reConnect = false;//恢复来网
	Boolean connectedOnce = false;//有网只连一次
	
	public CheckNetWork(Context context) {
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 获取移动网络信息
					NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // 获取WIFI网络连接信息
					// There is no network only when both mobile and Wi-Fi are null or
					// disconnected.
					if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) // 判断是否有网络可用
					{
						// Requires isRecive, so having no network at start-up, or repeated
						// no-network broadcasts, cause at most one toast per outage.
						if ((wifiNetInfo == null || !wifiNetInfo.isConnected()) && (mobNetInfo == null || !mobNetInfo.isConnected()) && isRecive)
						{
							Log.e("tag", "unconnect");
							isRecive = false;
							reConnect = true;
							connectedOnce = false;
							Toast.makeText(MyProfile.getInstance().myContext, R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// The first connected broadcast only records that a network was seen; a
						// reconnect needs an earlier outage to have set reConnect.
						if (!isRecive)
						{
							isRecive = true;
							Log.e("tag", "connect");
						}				
						if (reConnect && isRecive)
						{
							// connectedOnce stops repeated connectivity broadcasts from reconnecting more
							// than once per recovery. A later outage resets it.
							if (!connectedOnce)
							{				
								connectedOnce = true;
								HttpConnService.getInstance().connect();
								Log.v("\u00aa\u00b7\u2264\u00aa\u00aa\u00b7\u00f7\u00a5\u2013\u2013\u2019\u201a\u00bf\u00d4\u0192\u00ff\u00f7\u00ff\u00a1\u00a8\u00b5\u0192\u2248\u2202", "wobuzhidaodela");
							}
						}
					}
				}
		};
		context.registerReceiver(connectionReceiver, intentFilter);
		// Keeps the registering context in MyProfile.
		MyProfile.getInstance().registemyContext = context;
	}
	
	/**
	 * The context is used only on the first call, when the receiver is registered.
	 */
	public static CheckNetWork getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CheckNetWork(context);
		}
		return instance;
	}
	/**
	 * Must be given the context the receiver was registered on.
	 */
	public static  void unregisterReceiver(Context context)
	{
		context.unregisterReceiver(connectionReceiver);	
	}
	
}
