/*
 * Lists the device's pictures in a grid and turns a tap into a picture message. onCreate fills two
 * parallel lists from the media store before the adapter reads them; a tap hands the matching URI
 * to sendPhoto, which scales, saves and uploads it through HttpConnService, and each cell decodes
 * its own thumbnail in two passes.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Jia's album screen: shows the device's pictures, and sends the one picked to the friend the way
 * Jia's camera branch sends a photo, then closes itself and Jia.
 */
public class PhotoAlbumActivity extends Activity {
	private GridView gridView;
	private Friend friend;
	/**
	 * photoUris and photoNames are filled together, so one index gives a picture and its name;
	 * both must stay the same length.
	 */
	private List<Uri> photoUris = new ArrayList<Uri>();
	private List<String> photoNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum);
		friend = (Friend) getIntent().getSerializableExtra("friend");
		loadPhotos();
		gridView = (GridView) findViewById(R.id.album_gridview);
		gridView.setAdapter(new MyAdapter(this));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The grid has no headers, so the click position is also the index into photoUris.
				sendPhoto(photoUris.get(position));
			}
		});
	}

	/**
	 * Reads the pictures of the device's media store, newest first.
	 */
	private void loadPhotos() {
		// The two columns come back in this order, so index 0 is the id and 1 the display name.
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves both lists empty and the grid blank.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				photoUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
				photoNames.add(cursor.getString(1));
			}
			cursor.close();
		}
	}

	/**
	 * The steps of Jia's camera branch: large (120) and small (80) copies saved as
	 * mediamsg_<id>_<time>_large.png and _small.png, each uploaded after it is saved, the small one
	 * with the friend, so that the service then sends the picture message.
	 */
	private void sendPhoto(Uri uri) {
		// Without a network the user gets both toasts and the screen closes with nothing saved or
		// uploaded.
		boolean networkAvailable = CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive;
		if (!networkAvailable) {
			Toast.makeText(MyProfile.getInstance().myContext, R.string.NetWorkNotReachable, Toast.LENGTH_SHORT).show();
			Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			Bitmap newBitmap = HttpConnService.getInstance().zoomBitmap(bitmap, 120, 120);
			Bitmap newBitmap_small = HttpConnService.getInstance().zoomBitmap(bitmap, 80, 80);
			// Recycled only after both scaled copies are made, since both are made from it.
			bitmap.recycle();

			// One timestamp for both names, so the large and small files of a message share id and
			// time.
			String pictime = String.valueOf(System.currentTimeMillis());
			String id = MyProfile.getInstance().user.getUserId();
			String bitName = "mediamsg" + "_" + id + "_" + pictime + "_large";
			String bitName1 = "mediamsg" + "_" + id + "_" + pictime + "_small";
			// Each copy is saved before its upload starts, since the upload names it only by file.
			HttpConnService.getInstance().saveMyBitmap(bitName, newBitmap);
			Intent intentpic = new Intent();
			intentpic.putExtra("filename", bitName + ".png");
			HttpConnService.getInstance().startCommand(
					Constants.UploadImage, intentpic);
			HttpConnService.getInstance().saveMyBitmap(bitName1, newBitmap_small);
			Intent intentpics = new Intent();
			intentpics.putExtra("filename", bitName1 + ".png");
			intentpics.putExtra("friend", friend);
			HttpConnService.getInstance().startCommand(
					Constants.UploadImage, intentpics);
			// Jia, still open beneath, finishes on this broadcast.
			sendBroadcast(new Intent(Constants.CLOSEPHOTOACTIVITIES));
			this.finish();
		} catch (IOException e) {
			// On a read failure the screen stays open, so the user can pick another picture.
			e.printStackTrace();
		}
	}

	/**
	 * A thumbnail of the picture, sampled down as the lists of this project do.
	 */
	private Bitmap thumbnail(Uri uri) {
		ContentResolver cr = getContentResolver();
		Bitmap bit = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream is = cr.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			// The pixel limit passed is 320 * 120, that is 38400.
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 320 * 120);
			// The first stream is used up by the size pass, so a fresh one is opened for the real
			// decode.
			opts.inJustDecodeBounds = false;
			is = cr.openInputStream(uri);
			bit = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {

		}
		// Null after any failure, running out of memory included; the cell then shows its name
		// only.
		return bit;
	}

	private final class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return photoUris.size();
		}

		public Uri getItem(int position) {
			return photoUris.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: every call inflates a fresh cell and decodes its
			// thumbnail again.
			View view = mInflater.inflate(R.layout.photoalbum_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.photoalbum_item_image);
			TextView name = (TextView) view.findViewById(R.id.photoalbum_item_name);
			name.setText(photoNames.get(position));
			Bitmap bit = thumbnail(photoUris.get(position));
			if (bit != null) {
				image.setImageBitmap(bit);
			}
			return view;
		}
	}

}
