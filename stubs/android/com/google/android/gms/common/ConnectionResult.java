/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which the
 * package registry does not serve: the result codes Prepare compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
