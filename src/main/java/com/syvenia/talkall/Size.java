/*
 * Computes a power-of-two sample size for a bitmap decode from bounds already read into the
 * options. It doubles until the pixel count fits or the shorter side would drop below its minimum.
 */
package com.syvenia.talkall;

import android.graphics.BitmapFactory;

/**
 * Picks BitmapFactory.Options.inSampleSize from the bounds a first decode with
 * inJustDecodeBounds left in the options.
 */
public class Size {

	/**
	 * The smallest power of two that brings the decoded picture to at most maxNumOfPixels pixels
	 * (-1: no limit), without taking its shorter side below minSideLength (-1: no limit). 1 when
	 * the bounds are unknown, as after a decode of a missing file.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		long width = options.outWidth;
		long height = options.outHeight;
		int sampleSize = 1;
		if (width <= 0 || height <= 0 || maxNumOfPixels == -1) {
			return sampleSize;
		}
		// Example: 4000x3000 with a limit of 1,000,000 and no side minimum goes 1→2 (3,000,000
		// pixels) →4 (750,000 pixels), then stops and returns 4.
		while ((width / sampleSize) * (height / sampleSize) > maxNumOfPixels
				&& (minSideLength == -1 || Math.min(width, height) / (sampleSize * 2) >= minSideLength)) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
