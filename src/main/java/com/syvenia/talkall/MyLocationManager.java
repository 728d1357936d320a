/*
 * Wraps LocationManager for one handler: registerListen starts network-provider updates into the
 * listener, which forwards each fix, and unRegisterListen stops them; status and provider changes
 * are ignored.
 */
package com.syvenia.talkall;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Listens to network location updates and hands each one to the handler as a
 * NearMembers.REFRESH_LOCATION message whose obj is the Location.
 */
public class MyLocationManager {
	private Handler mHandler;
	private LocationManager locationManager;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// what is REFRESH_LOCATION and obj is the fix, so the receiving handler must cast obj
			// back to Location.
			Message msg = mHandler.obtainMessage(NearMembers.REFRESH_LOCATION, location);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationManager(Context context, Handler handler) {
		mHandler = handler;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerListen() {
		// Minimum time 0 and distance 0 ask for every update the provider produces; registering
		// again with the same listener replaces the earlier request.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}

	public void unRegisterListen() {
		locationManager.removeUpdates(locationListener);
	}

}
