/*
 * Shows and edits the signed-in user's profile screen: id, display name, gender, description,
 * country, spoken and learned languages, and a round-cornered avatar. onCreate registers with
 * HttpConnService under the GetMyProfileFinished key, takes the user from MyProfile and fills the
 * views through getMyprofilemsg, which doSomething reruns when the service delivers a notice.
 * Avatar changes come back through onActivityResult, are scaled, saved as
 * profilepic_<id>_small.png under the service's savePath and sent with the UploadImage command.
 * Editor screens opened by the btn_ methods report changes by broadcast to broadcastReceiverRef,
 * which onDestroy unregisters along with the image receiver.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.ShareAllGird;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Speak;
import com.syvenia.db.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Setting extends Activity implements UpdateNotify {
	/**
	 * Current user, taken from the MyProfile singleton in onCreate and again in doSomething; every
	 * avatar file name is built from its id.
	 */
	public User u;
	/**
	 * Value stored under the NotifyName key in the map handed to HttpConnService in both onCreate
	 * and onDestroy, so the two calls carry the same key.
	 */
	private String notifyName = "GetMyProfileFinished";
	/**
	 * Chooser labels; their order must match the switch in showDialog, where 0 opens the gallery
	 * and 1 the camera.
	 */
	private String[] items;
	/**
	 * Camera output file in external storage, asked for only when an SD card is present and read
	 * back in onActivityResult.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";

	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private TextView tv_5;
	private TextView tv_6;
	private TextView tv_7;
	private TextView tv_8;
	private TextView tv_9;
	private TextView tv_10;
	public Bitmap photo;
	/**
	 * Boxed profile gender; getMyprofilemsg maps 1 to male, 2 to female and 0 to an empty text.
	 */
	private Integer gender;

	List<Speak> speaks;

	List<Integer> speakscount;
	private ImageView iv;
	private Bitmap bit;
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * Divisor for camera photos: a 2000x1500 capture becomes 400x300 before it is saved and
	 * uploaded.
	 */
	private static final int SCALE = 5;

	@Override
	public void onBackPressed() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		// A new MyActivity with the same NotifyName is built for removeActivity; unlike the one in
		// onCreate, no activity reference is set on it.
		MyActivity notify = new MyActivity();
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", notifyName);
		notify.notify = acMap;

		HttpConnService.getInstance().removeActivity(notify);
		// broadcastReceiver is registered by every getMyprofilemsg call, which onCreate always
		// makes, so this unregister has a registration to remove.
		unregisterReceiver(broadcastReceiver);
		try {
			unregisterReceiver(broadcastReceiverRef);
		} catch (IllegalArgumentException e) {
			// no editor was opened, so it was never registered
		}
		super.onDestroy();
	}

	protected void onCreate(Bundle savedInstanceState) {

		// Registration happens before super.onCreate and before the views exist; the views are
		// looked up only later in getMyprofilemsg.
		MyActivity notify = new MyActivity();
		notify.activity = this;
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", notifyName);
		notify.notify = acMap;
		HttpConnService.getInstance().addActivity(notify);

		items = new String[] {
				getResources().getString(R.string.bdxztupian),
				getResources().getString(R.string.takephoto) };
		u = MyProfile.getInstance().user;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_settings);
		// Must follow setContentView, since it finds every view by id.
		getMyprofilemsg();
	}

	public void exit_settings(View v) {
		dialog();
	}

	// 退出dialog
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.querentuichu);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.dsure,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CheckNetWork.unregisterReceiver(MyProfile
								.getInstance().registemyContext);
						MyApplication.getInstance().exit();
					}
				});
		builder.setNegativeButton(R.string.dcancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Avatar source chooser; any exception from starting the picker or the camera is swallowed, so
	 * the screen stays unchanged if neither can start.
	 */
	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.touxiangshezhi)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case 0:
							Intent intentFromGallery = new Intent();
							try {
								intentFromGallery.setType("image/*");
								intentFromGallery
										.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(intentFromGallery,
										IMAGE_REQUEST_CODE);
							} catch (Exception e) {
							}
							break;
						case 1:
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							try {
								// Without an SD card no EXTRA_OUTPUT is set, and onActivityResult
								// falls back to the thumbnail in the result's data extra.
								if (Tools.hasSdcard()) {
									intentFromCapture
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(new File(
															Environment
																	.getExternalStorageDirectory(),
															IMAGE_FILE_NAME)));
								}
								startActivityForResult(intentFromCapture,
										CAMERA_REQUEST_CODE);
							} catch (Exception e) {
							}
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				Uri uri = data.getData();
				Log.e("uri", uri.toString());
				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
					// Gallery images are forced to 80x80 whatever their shape.
					Bitmap poto = HttpConnService.getInstance().zoomBitmap(
							bitmap, 80, 80);
					saveMyBitmap("profilepic_" + u.getUserId() + "_small",
							poto);
					Drawable drawable = new BitmapDrawable(
							HttpConnService.toRoundCorner(poto, 5));
					iv.setBackgroundDrawable(drawable);
					Intent intent = new Intent();
					// saveMyBitmap appends .png, so this name has to equal its bitName plus that
					// suffix or the upload refers to another file.
					intent.putExtra("filename", "profilepic_" + u.getUserId()
							+ "_small.png");
					HttpConnService.getInstance().startCommand(
							Constants.UploadImage, intent);
				} catch (Exception e1) {
					Log.e("Exception", e1.getMessage(), e1);
				}
				break;
			case CAMERA_REQUEST_CODE:
				{
					Bitmap bitmap1 = BitmapFactory
							.decodeFile(Environment
									.getExternalStorageDirectory()
									+ "/"
									+ IMAGE_FILE_NAME);
					// without an SD card no output file was asked for: the camera returns a thumbnail
					if (bitmap1 == null) bitmap1 = data.getParcelableExtra("data");
					Bitmap poto = HttpConnService.getInstance().zoomBitmap(
							bitmap1, bitmap1.getWidth() / SCALE,
							bitmap1.getHeight() / SCALE);
					Drawable drawable = new BitmapDrawable(
							HttpConnService.toRoundCorner(poto, 5));
					iv.setBackgroundDrawable(drawable);
					try {
						saveMyBitmap("profilepic_" + u.getUserId() + "_small",
								poto);
						Intent intent = new Intent();
						intent.putExtra("filename", "profilepic_" + u.getUserId()
								+ "_small.png");
						HttpConnService.getInstance().startCommand(
								Constants.UploadImage, intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case RESULT_REQUEST_CODE:
				// The crop activity returns its bitmap in the extras because startPhotoZoom asks
				// for return-data.
				if (data != null) {
					getImageToView(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop activity for a square 1:1 crop scaled to 320x320, returned inline as
	 * data and delivered with RESULT_REQUEST_CODE to getImageToView.
	 */
	public void startPhotoZoom(Uri uri) {
		// 剪切并统一像素
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * A failed save is only printed; the view is still updated and the upload still requested.
	 */
	private void getImageToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");
			try {
			saveMyBitmap("profilepic_" + u.getUserId() + "_small",
						photo);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Drawable drawable = new BitmapDrawable(
					HttpConnService.toRoundCorner(photo, 5));
			iv.setBackgroundDrawable(drawable);
			Intent intent = new Intent();
			intent.putExtra("filename", "profilepic_" + u.getUserId()
					+ "_small.png");
			HttpConnService.getInstance().startCommand(Constants.UploadImage,
					intent);
		}
	}

	/**
	 * Writes the bitmap as PNG to savePath/<bitName>.png, replacing an earlier file since
	 * FileOutputStream truncates it; the quality 100 has no effect on lossless PNG. An IOException
	 * from createNewFile reaches the caller, later stream errors are only printed.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
		File f = new File(HttpConnService.getInstance().savePath + "/"
				+ bitName + ".png");

		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listens for DOWNLOAD_IMAGE_FINISHED so the avatar appears once a download completes.
	 */
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("DOWNLOAD_IMAGE_FINISHED");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the file named after this user's picture is applied, and it is shown without
			// round corners, unlike the other avatar paths.
			if (intent.getAction().equals("DOWNLOAD_IMAGE_FINISHED")) {
				String filename = intent.getStringExtra("filename");
				String filename2 = "profilepic" + "_" + u.getUserId()
						+ "_small.png";
				if (filename.equals(filename2)) {

					bit = BitmapFactory.decodeFile("/sdcard/profilepic"
							+ "_" + u.getUserId() + "_small.png");

					if (bit != null) {

						Drawable drawable = new BitmapDrawable(bit);
						iv.setBackgroundDrawable(drawable);
					}
				}

			}

		}

	};

	/**
	 * Each editor button starts its screen and then registers broadcastReceiverRef for that
	 * editor's action, which is why onDestroy tolerates a receiver that was never registered.
	 */
	public void btn_setGender(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SetGender.class);
		startActivity(intent);
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("sendgender");
		registerReceiver(broadcastReceiverRef, idRef);
	}

	/**
	 * Shared receiver for all editor screens; each btn_ method adds the one action its editor
	 * sends, and updateCountry or updateSpeak reload the whole profile because those broadcasts
	 * carry no text.
	 */
	private BroadcastReceiver broadcastReceiverRef = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sendgender")) {
				// This broadcast uses 0 for male and 1 for female; other values leave the text
				// unchanged.
				if (intent.getIntExtra("gender", 0) == 0) {
					tv_3.setText(R.string.male);
				} else if (intent.getIntExtra("gender", 0) == 1) {
					tv_3.setText(R.string.female);
				}
			} else if (intent.getAction().equals("sendNewDisplayname")) {
				tv_2.setText(intent.getStringExtra("Displayname").toString());
			} else if (intent.getAction().equals("sendDescribeIntent")) {
				tv_4.setText(intent.getStringExtra("describe").toString());
			} else if (intent.getAction().equals("updateCountry")) {
				getMyprofilemsg();
			} else if (intent.getAction().equals("updateSpeak")) {
				getMyprofilemsg();
			} else if (intent.getAction().equals("updateLern")) {
				tv_7.setText(intent.getStringExtra("lerns").toString());
			}

		}

	};

	/**
	 * SetDisplayname is a dialog shown over this activity rather than a new screen; its result
	 * arrives as sendNewDisplayname.
	 */
	public void btn_setName(View v) {
		SetDisplayname sdRef = new SetDisplayname(this);
		sdRef.show();
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("sendNewDisplayname");
		registerReceiver(broadcastReceiverRef, idRef);

	}

	/**
	 * Passes share content to ShareAllGird through extras: notification icon and title, a title,
	 * text stamped with the current time, and a local and a remote image.
	 */
	public void btn_share(View v) {
		 Intent i = new Intent(this, ShareAllGird.class);
		  // 设置分享内容
		  i.putExtra("notif_icon", R.drawable.ic_launcher);
		  i.putExtra("notif_title", getString(R.string.app_name));
		  i.putExtra("title", "ShareSDK Demo");
		  i.putExtra("text", "share at: " + System.currentTimeMillis());
		  i.putExtra("image",Environment.getExternalStorageDirectory() + "/ssdk.png"); 
		  i.putExtra("image_url","http://sharesdk.cn/Public/Frontend/images/logo.png");
		  startActivity(i);
	}

	@Override
	public void doSomething(HashMap<String, Object> notify) {
		Log.v("receive notify", "GetMyProfileFinished");
		// find your view by id to refresh data
		u = MyProfile.getInstance().user;
		getMyprofilemsg();
	}

	public void getMyprofilemsg() {

		String id = u.getUserId();
		String displayname = u.getDisplayName();
		String dec_content = u.getDescribe();
		String country = u.getCountry();
		String speakstr = u.getSpeak();
		String learnstr = u.getLearn();

		// Any exception, such as a null gender on unboxing, a non-numeric field or an out-of-range
		// index, ends the view updates early without a message; the receiver registration and
		// avatar lookup below still run.
		try {

			gender = u.getGender();
			tv_1 = (TextView) this.findViewById(R.id.tv_1);
			tv_2 = (TextView) this.findViewById(R.id.tv_2);
			tv_3 = (TextView) this.findViewById(R.id.tv_3);
			tv_4 = (TextView) this.findViewById(R.id.tv_4);
			tv_5 = (TextView) this.findViewById(R.id.tv_5);
			tv_6 = (TextView) this.findViewById(R.id.tv_6);
			tv_7 = (TextView) this.findViewById(R.id.tv_7);
			tv_8 = (TextView) this.findViewById(R.id.tv_8);
			tv_9 = (TextView) this.findViewById(R.id.tv_9);
			iv = (ImageView) this.findViewById(R.id.add_pic);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showDialog();

				}
			});

			tv_1.setText(id);
			tv_2.setText(displayname);
			if (gender == 1) {
				tv_3.setText(R.string.male);
			} else if (gender == 2) {
				tv_3.setText(R.string.female);
			} else if (gender == 0) {
				tv_3.setText("");
			}
			if ((dec_content == null) || dec_content.endsWith("null")) {
				tv_4.setText("");
			} else {

				tv_4.setText(dec_content);
			}
			// Country is ';'-separated with a 1-based index in its second field: "x;3" shows
			// countries.get(2); "0" or an empty string shows nothing.
			if (country.equals("0") || country.equals("")) {
				tv_5.setText("");
			} else {
				String[] arr = country.split(";");

				tv_5.setText(MyProfile.getInstance().countries
						.get(Integer.parseInt(arr[1]) - 1).getCountry_name());
			}

			if (speakstr.equals("0")) {
				tv_6.setText("");
			} else {

				// Every field after the first is a 1-based index into the speaks list: "s;2;5"
				// gives indexes 1 and 4, joined as "A,B". last drops the trailing comma after each
				// step, and with no index fields it stays null.
				String speak_tv = "";
				String[] arr = speakstr.split(";");
				String last = null;
				for (int i = 0; i < arr.length - 1; i++) {
					int index = Integer.parseInt(arr[i + 1]) - 1;
					speak_tv = speak_tv
							+ MyProfile.getInstance().speaks.get(index)
									.getSpeak_name() + ",";
					last = (String) speak_tv.subSequence(0,
							speak_tv.length() - 1);

				}
				tv_6.setText(last);
			}

			if (!learnstr.equals("0")) {

				// Learned languages are named from the same speaks list and parsed the same way as
				// spoken ones.
				String speak_tv = "";
				String[] arr = learnstr.split(";");
				String last = null;
				for (int i = 0; i < arr.length - 1; i++) {
					int index = Integer.parseInt(arr[i + 1]) - 1;
					speak_tv = speak_tv
							+ MyProfile.getInstance().speaks.get(index)
									.getSpeak_name() + ",";
					last = (String) speak_tv.subSequence(0,
							speak_tv.length() - 1);

				}
				tv_7.setText(last);
			} else {
				tv_7.setText("");
			}
		} catch (Exception e) {

		}
		// The saved avatar is preferred; a download is started only when no file can be decoded.
		registerBroadcastReceiver();
		bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath
				+ "/profilepic" + "_" + u.getUserId() + "_small.png");
		if (bit != null) {
			Drawable drawable = new BitmapDrawable(
					HttpConnService.toRoundCorner(bit, 10));
			iv.setBackgroundDrawable(drawable);
		} else {
			Log.v("download_image", "download image");
			String filename = "profilepic" + "_" + u.getUserId() + "_small.png";
			DownloadImgTask task = new DownloadImgTask();
			task.execute("http://media.example/mediamessages/" + filename);
		}

	}

	/**
	 * doInBackground runs off the main thread and asks HttpConnService.getImage for this user's
	 * picture by file name; onPostExecute runs on the UI thread and sets it with round corners,
	 * leaving the view untouched on a null result.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap bit) {
			Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", bit + "");
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(
						HttpConnService.toRoundCorner(bit, 10));
				iv.setBackgroundDrawable(drawable);
			}

		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Intent intent = new Intent();
			intent.putExtra("filename", "profilepic_" + u.getUserId()
					+ "_small.png");
			return HttpConnService.getInstance().getImage(intent);
		}

	}

	public void btn_setDec(View v) {
		Intent d_intent = new Intent(this, Describe.class);
		startActivity(d_intent);
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("sendDescribeIntent");
		registerReceiver(broadcastReceiverRef, idRef);
	}

	public void btn_help(View v) {
		Intent h_intent = new Intent(this, Help.class);
		startActivity(h_intent);
	}

	public void btn_setCountry(View v) {

		Intent c_intent = new Intent(this, SetCountry.class);

		startActivity(c_intent);
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("updateCountry");
		registerReceiver(broadcastReceiverRef, idRef);
	}

	public void btn_setSpeak(View v) {

		Intent s_intent = new Intent(this, SetSpeak.class);

		startActivity(s_intent);
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("updateSpeak");
		registerReceiver(broadcastReceiverRef, idRef);
	}

	public void btn_setLern(View v) {
		Intent l_intent = new Intent(this, SetLern.class);
		startActivity(l_intent);
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("updateLern");
		registerReceiver(broadcastReceiverRef, idRef);
	}

	public void addfriends(View v) {
		Intent intent = new Intent(this, SerchList.class);
		startActivity(intent);
	}

}
