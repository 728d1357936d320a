/*
 * Picks and creates the media folder: ExistSDCard tells SavePath which of the two constant paths
 * to use.
 */
package com.syvenia.common.util;

import android.os.Environment;

import java.io.File;

/**
 * Where pictures, voice and video files are kept: Constants.HAVE_SDCARD when external storage is
 * mounted, Constants.NO_SDCARD otherwise.
 */
public class Save {

	public static boolean ExistSDCard() {
		// A read-only mount gives a state other than MEDIA_MOUNTED, so it counts as no card.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The folder is made, with its parents, when it is missing.
	 */
	public static File SavePath(Boolean sdcard) {
		File dir = new File(sdcard ? Constants.HAVE_SDCARD : Constants.NO_SDCARD);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
