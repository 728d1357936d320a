/*
 * Shows the image file named by the "headpath" extra as the view background, and closes on any
 * touch event.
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

public class ViewHead extends Activity {
	private Bitmap bit;
	private ImageView iv;
	private String headpath;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image2);
		iv=(ImageView)findViewById(R.id.image1);
		headpath=getIntent().getStringExtra("headpath");
		Log.v("\u00d5\u2211\u0153\u00d2\u00b5\u0192\u00ac\u2211\u00e6\u2202",headpath);
		try{
			// An OutOfMemoryError leaves bit null, so the screen stays empty instead of crashing.
			bit = BitmapFactory.decodeFile(headpath);
		}catch(OutOfMemoryError e){
		}
		if (bit != null) {
			Drawable drawable = new BitmapDrawable(bit);
			iv.setBackgroundDrawable(drawable);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        this.finish();
        return true;
    }
}
