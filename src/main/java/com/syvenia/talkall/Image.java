/*
 * Shows one saved picture, the file named by the "image" extra under HttpConnService's savePath.
 * The picture is scaled by zoomBitmap with 220 and 220 and set as the view's background. Any touch
 * closes the screen.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Image extends Activity{
	public ImageView iv;

	public Bitmap bit;
	public String path;
	Bitmap bit_large;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		iv=(ImageView)findViewById(R.id.image);
		path = (String)getIntent().getSerializableExtra("image");
		Log.v("imageactivity_bitmappath", path);
		try {
			bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + path);
			bit_large=HttpConnService.getInstance().zoomBitmap(bit, 220, 220);
		} catch(OutOfMemoryError err) {
			
		}
		if (bit_large != null) {
			Drawable drawable = new BitmapDrawable(bit_large);
			Log.v("imageactivity_bitmap", ""+ drawable);
			iv.setBackgroundDrawable(drawable);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch event to reach the activity closes it; returning true consumes that
		// event.
		finish();
		return true;
	}
	
}
