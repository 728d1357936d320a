/*
 * Stand-in for cn.sharesdk.framework.AbstractWeibo of ShareSDK, which the package registry does
 * not serve. Sharing goes through Android's own share chooser (see ShareAllGird), which needs no
 * set-up, so initSDK has nothing to do.
 */
package cn.sharesdk.framework;

import android.content.Context;

public abstract class AbstractWeibo {

	public static void initSDK(Context context) {
	}
}
