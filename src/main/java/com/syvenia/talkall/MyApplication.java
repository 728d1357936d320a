/*
 * Holds one lazily made instance with a list of open activities; screens add themselves, and exit
 * finishes each one, empties the list and kills the process.
 */
package com.syvenia.talkall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the screens that register and finishes them all on exit (quit from MainIvm or
 * Setting, back from Registe), then ends the app's process.
 */
public class MyApplication
{
	private static MyApplication instance = null;

	private List<Activity> activityList = new ArrayList<Activity>();

	public static MyApplication getInstance()
	{
		if (instance == null)
		{
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity)
	{
		activityList.add(activity);
	}

	public void exit()
	{
		for (Activity activity : activityList)
		{
			activity.finish();
		}
		activityList.clear();
		// Kills the process right away, so code after a call to exit never runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
