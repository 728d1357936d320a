/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services, which
 * the package registry does not serve. It answers from what is installed: SUCCESS only when the
 * Play services package is on the device, SERVICE_MISSING otherwise (as on this host).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
	static final String GMS_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
