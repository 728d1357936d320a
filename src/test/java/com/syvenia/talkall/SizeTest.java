package com.syvenia.talkall;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// As the callers do: a bounds-only decode, then the sample size for 320 * 120 pixels.
	private int sampleSizeOf(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		return Size.computeSampleSize(opts, -1, 320 * 120);
	}

	private File png(String name, int width, int height) throws Exception {
		File file = folder.newFile(name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void sampleSizeBringsAPictureUnderTheLimit() throws Exception {
		// 2000x1500 is 3,000,000 pixels; by 8 still 250x187 = 46,750; by 16 125x93.
		assertEquals(16, sampleSizeOf(png("large.png", 2000, 1500)));
		assertEquals(1, sampleSizeOf(png("small.png", 100, 80)));
		assertEquals(1, sampleSizeOf(new File(folder.getRoot(), "missing.png")));
	}
}
