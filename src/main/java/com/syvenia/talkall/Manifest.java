/*
 * Holds one permission name constant, C2D_MESSAGE, nested under permission.
 */
package com.syvenia.talkall;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.example.gcmtest.permission.C2D_MESSAGE";
	}
}
