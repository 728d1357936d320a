/*
 * Renders how long ago a "yyyy-MM-dd HH:mm:ss" timestamp was, reading it in the device's default
 * time zone, as a whole count followed by a localized unit word from string resources.
 */
package com.syvenia.common.util;

import android.content.Context;

import com.syvenia.talkall.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static String stringFromDate(String date,Context context){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		long second = 0;
		try {
			Date cDate = new Date(System.currentTimeMillis());
			Date d = sdf.parse(date);
			second = (cDate.getTime()-d.getTime())/(1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String stringFromDate = null;
		// Integer division picks the first unit whose count stays below one of the next unit, with
		// 30-day months and 360-day years: 90000 seconds is 25 hours, so it falls through to
		// 90000/86400 = 1 day. A future date makes second negative and lands in minutes with a
		// negative count.
		if (second/(60*60) < 1) {
			stringFromDate = String.valueOf(second/60) + " "+ context.getResources().getString(R.string.minutes);
		}else if (second/(60*60*24) < 1) {
			stringFromDate = String.valueOf(second/(60*60)) + " "+context.getResources().getString(R.string.hours);
		}else if (second/(60*60*24*30) < 1) {
			stringFromDate = String.valueOf(second/(60*60*24)) +" "+ context.getResources().getString(R.string.days);
		}else if (second/(60*60*24*30*12) < 1) {
			stringFromDate = String.valueOf(second/(60*60*24*30)) +" "+ context.getResources().getString(R.string.months);
		}else {
			stringFromDate = String.valueOf(second/(60*60*24*30*12)) +" "+ context.getResources().getString(R.string.years);
		}
		return stringFromDate;
	}

}
