/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), which the
 * package registry does not serve. There is no messaging service to register with, so register
 * fails the way GCM does when Play services are missing: IOException SERVICE_NOT_AVAILABLE.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
