/*
 * Takes a file name from the intent, downloads the picture in an AsyncTask and shows it, scaled to
 * 220 by 220, as the image view's background.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the large picture of a received picture message. The file is not on the device yet, so
 * it is fetched from the media server (getImage also keeps it in savePath). A touch closes it.
 */
public class Image1 extends Activity {
	public ImageView iv;
	public String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image1);
		iv = (ImageView) findViewById(R.id.image1);
		// The "image" extra is a file name, passed on unchanged as the "filename" extra that
		// getImage reads.
		path = getIntent().getStringExtra("image");
		new DownloadImgTask().execute();
	}

	/**
	 * getImage blocks on the network, so it runs off the UI thread.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Intent intent = new Intent();
			intent.putExtra("filename", path);
			return HttpConnService.getInstance().getImage(intent);
		}

		@Override
		protected void onPostExecute(Bitmap bit) {
			// Runs on the UI thread; a failed download gives null and leaves the view empty rather
			// than closing the screen.
			if (bit != null) {
				Bitmap bit_large = HttpConnService.getInstance().zoomBitmap(bit, 220, 220);
				Drawable drawable = new BitmapDrawable(bit_large);
				iv.setBackgroundDrawable(drawable);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, even the first press, closes the screen, also before the picture
		// arrives.
		finish();
		return true;
	}

}
