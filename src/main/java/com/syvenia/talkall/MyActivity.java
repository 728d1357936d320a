/*
 * Holder pairing a notify map with an untyped activity object.
 */
package com.syvenia.talkall;

import java.util.HashMap;

public class MyActivity
{

	public HashMap<String, Object> notify;
	public Object activity;

}
