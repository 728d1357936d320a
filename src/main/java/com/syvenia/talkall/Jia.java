/*
 * Offers a small menu that records a video, takes a camera photo or opens an album, then hands the
 * result to HttpConnService as upload commands and closes itself. The button handlers start the
 * capture intents. onActivityResult picks a branch by request code, checks CheckNetWork, writes
 * the media under HttpConnService's savePath and queues Constants.UploadImage commands that name
 * each file. Photos are saved twice as PNGs, a large and a small copy that share one user id and
 * millisecond stamp. A touch that reaches the activity, jia4 and a "CloseAll" broadcast each
 * finish it.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.Friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;

public class Jia extends Activity {

	private LinearLayout layout;
	private Button jia1,jia2,jia3,jia5;
	
	/* 头像名称 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";

	/* 请求码 */
	private static final int IMAGE_REQUEST_CODE = 10; 
	/**
	 * Request codes that onActivityResult compares against. The video recorder uses the literal 0
	 * instead of a named code, so these values have to stay different from 0 and from each other.
	 */
	private static final int CAMERA_REQUEST_CODE = 11;
	private static final int RESULT_REQUEST_CODE = 12;
	/**
	 * Small and large scaled copies of the picked or cropped image, held between scaling and
	 * saveMyBitmap.
	 */
	public Bitmap photo1;
	public Bitmap photo;
	public ChatMessage entity;
	/**
	 * Millisecond stamp as a decimal string, used inside file names and reassigned on each result.
	 */
	public String time;
	private String vediopath;
	private String vedioname;
	private static final int SCALE = 5;// 照片缩小比例
	/**
	 * Current user's id, read in onCreate and read again before image files are named.
	 */
	public String id;
	/**
	 * Stamp for the camera branch, kept separate from time.
	 */
	public  String pictime;
    /**
     * Chat partner from the starting intent. It is forwarded on uploads and to the album screen,
     * and the block dialog changes it.
     */
    private Friend friend;
	private String[] items = {"Slect from local", "Photo"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jia);
		// Registered here so that a CloseAll broadcast can finish the menu; onDestroy undoes it.
		registerBroadcastReceiver();
		entity = new ChatMessage();
		// getSerializableExtra gives null when the "friend" extra is absent, and that null is then
		// passed on as is.
		friend = (Friend)getIntent().getSerializableExtra("friend");
		id = MyProfile.getInstance().user.getUserId();
		layout = (LinearLayout) findViewById(R.id.jia_layout);
		// 拦截布局内的点击，避免触发onTouchEvent关闭界面
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		jia1 = (Button)findViewById(R.id.jia1);
		jia1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any failure to start the recorder, such as no activity matching the intent, is
				// swallowed and the menu stays open.
				try {
					// 创建拍摄录像的intent
					Intent mIntent = new Intent("android.media.action.VIDEO_CAPTURE");					
					// 下面是可选的东西了，用于控制录像质量和时长
					mIntent.putExtra("android.intent.extra.videoQuality", 0.5);
					// Caps the recording at 70 seconds.
					mIntent.putExtra("android.intent.extra.durationLimit", 70);
					// 调用startActivityForResult()方发，使用隐士的intent，这个intent会查找能对应该intent的activity
					// 如果有多个activiy都能对应则弹出一个列表给用户选择。
					startActivityForResult(mIntent,
							0);
				} catch (Exception e) {
				}
			}
		});
		jia2 = (Button)findViewById(R.id.jia2);
		jia2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// 创建图像拍摄intent和数据保存的uri
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 判断sd卡是否存在生成文件imgeName保存图片数据
					if (Tools.hasSdcard()) {
						// Points the camera at faceImage.jpg on external storage, the same path
						// the camera branch of onActivityResult decodes.
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										IMAGE_FILE_NAME)));
					}
					// 调用startActivityForResult()方发，使用隐示的intent，这个intent会查找能对应这个intent的acitivity
					// 如果有多个activiy都能对应，则弹出一个列表供用户选择。
					startActivityForResult(intentFromCapture,
							CAMERA_REQUEST_CODE);

				} catch (Exception e) {
				}
			}
		});
		jia3 = (Button)findViewById(R.id.jia3);
		jia3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands album browsing to PhotoAlbumActivity together with the friend, without
				// finishing this menu.
				Intent intent = new Intent(Jia.this,PhotoAlbumActivity.class);
				intent.putExtra("friend", friend);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Video branch, reached only with RESULT_OK and the literal request code 0 from the jia1
		// handler.
		if (resultCode == Activity.RESULT_OK && requestCode==0) {
			// isRecive serves as the network flag. When it is false, two toasts show and the menu
			// closes without copying anything.
			boolean networkAvailable = CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive;
			if(!networkAvailable){
	    		Toast.makeText(MyProfile.getInstance().myContext, R.string.NetWorkNotReachable, Toast.LENGTH_SHORT).show();
	    		Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_SHORT).show();
	    		this.finish();
				return ;
			}		
			try {
				// Building a Date from currentTimeMillis and reading getTime back gives the same
				// count, e.g. 1234 gives time "1234".
				Date currDate = new Date(System.currentTimeMillis());
			    time=String.valueOf(currDate.getTime());
				AssetFileDescriptor videoAsset = getContentResolver()
						.openAssetFileDescriptor(data.getData(), "r");
				FileInputStream fis = videoAsset.createInputStream();
				// Names the copy <id>_<time>.mp4 in savePath, e.g. user 7 at 1234 gives
				// 7_1234.mp4.
				File tmpFile = new File(HttpConnService.getInstance().savePath, id+"_"+time+".mp4");
				tmpFile.createNewFile();
				Log.v("\u00b1\u00e6\u00b5\u00ff\u00a0\u201d\u2206\u00b5\u00a5\u00ca\u2211\u2248\u00b5\u0192\u00b5\u00ff\u00f7\u2211",tmpFile+"");	
				FileOutputStream fos = new FileOutputStream(tmpFile);
				vediopath=tmpFile.toString();
				// Keeps only the last path segment, e.g. "/a/b/7_1234.mp4" gives "7_1234.mp4".
				// That bare name is what the upload command receives.
				String[] arr =vediopath.split("/");
				vedioname = arr[arr.length - 1];
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read signals end of stream.
				while ((len = fis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fis.close();
				fos.close();
				// The command carries just the file name and the friend; the file sits under
				// savePath with that name.
				Intent intent = new Intent();
				intent.putExtra("filename", vedioname);
				intent.putExtra("friend", friend);
				HttpConnService.getInstance().startCommand(
						Constants.UploadImage, intent);	
				this.finish();
			} catch (IOException ex) {
				Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_SHORT).show();
			}
		} 
		else if (resultCode != Activity.RESULT_CANCELED
				&& requestCode == CAMERA_REQUEST_CODE) {
			// Camera branch. Any result other than RESULT_CANCELED for CAMERA_REQUEST_CODE is
			// handled, not only RESULT_OK.
			boolean networkAvailable = CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive;
			if(!networkAvailable){
	    		Toast.makeText(MyProfile.getInstance().myContext, R.string.NetWorkNotReachable, Toast.LENGTH_SHORT).show();
	    		Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_SHORT).show();
	    		this.finish();
			}
			else{
				// This decodes the full-size file the camera wrote to the EXTRA_OUTPUT path; without
				// an SD card no path was given and the camera returns only a thumbnail as "data".
				Bitmap bitmap = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
				if (bitmap == null) bitmap = data.getParcelableExtra("data");
				// Makes a 120x120 version for the large file and an 80x80 one for the small file.
				// The source is recycled only after both have been produced from it.
				Bitmap newBitmap =HttpConnService.getInstance().zoomBitmap(bitmap, 120, 120);
				Bitmap newBitmap_small =HttpConnService.getInstance().zoomBitmap(bitmap, 80, 80);
				bitmap.recycle();

				String bitName;
				String bitName1;
				try {
					Date currDate = new Date(System.currentTimeMillis());
					pictime=String.valueOf(currDate.getTime());
					String id1 = MyProfile.getInstance().user.getUserId();
					// Both names share one id and stamp, e.g. mediamsg_7_1234_large and
					// mediamsg_7_1234_small. saveMyBitmap appends .png itself, which is why the
					// upload names add it by hand.
					bitName = "mediamsg" + "_" + id1 + "_" + pictime + "_large";
					bitName1 = "mediamsg" + "_" + id1 + "_" + pictime + "_small";
					entity.setSmallImage(bitName1);
					entity.setLargeImage(bitName);
					// The large image is saved and queued first. Only the later small upload
					// carries the friend extra.
					HttpConnService.getInstance().saveMyBitmap(bitName, newBitmap);	
					Intent intentpic = new Intent();
					intentpic.putExtra("filename", "mediamsg" + "_" + id1 + "_" + pictime + "_large.png");
					HttpConnService.getInstance().startCommand(
							Constants.UploadImage, intentpic);
					HttpConnService.getInstance().saveMyBitmap(bitName1, newBitmap_small);
					Intent itentpics = new Intent();
					itentpics.putExtra("filename", "mediamsg" + "_" + id1 + "_" + pictime + "_small.png");
					itentpics.putExtra("friend", friend);
					HttpConnService.getInstance().startCommand(
							Constants.UploadImage, itentpics);
					this.finish();
				} catch (IOException e) {
					// A save failure prints the trace and shows a toast, leaving the menu open. An
					// upload queued before the failure is not withdrawn.
					e.printStackTrace();
					Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_SHORT).show();
				}
			}
		}

		else if (resultCode != Activity.RESULT_CANCELED
				&& requestCode == IMAGE_REQUEST_CODE) {
			// Picked-image branch for IMAGE_REQUEST_CODE. The content Uri is decoded through the
			// resolver rather than through a file path.
			Uri uri = data.getData();
			Log.e("uri", uri.toString());
		    ContentResolver cr = this.getContentResolver(); 
	        try {
	            // Any exception in this branch is only logged, and the menu stays open.
	            Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
	      		photo = HttpConnService.getInstance().zoomBitmap(bitmap, 120, 120);
	      		photo1 = HttpConnService.getInstance().zoomBitmap(bitmap, 80, 80);
				
				Date currDate = new Date(System.currentTimeMillis());
			    time=String.valueOf(currDate.getTime());
				id = MyProfile.getInstance().user.getUserId();
		   		Log.v("\u2014\u00b0\u00bb\u00b0\u00d5\u00ba\u2206\u00a8\u00b5\u0192save\u00f7\u00c6\u00ab\u221e\u00b5\u0192id",	"--------------------------"+id);
	    		String bitName = "mediamsg" + "_" + id + "_" + time + "_large";
	    		String bitName1 = "mediamsg" + "_" + id + "_" + time + "_small";
	    		entity.setSmallImage(bitName1);
	    		entity.setLargeImage(bitName);
		        // Same order as the camera branch: the large file is saved and uploaded, then the
		        // small one is saved and uploaded with the friend.
		        saveMyBitmap(bitName, photo);
		        Log.v("\u2014\u00b0\u00bb\u00b0\u00d5\u00ba\u2206\u00a8\u00b5\u0192save\u00f7\u00c6\u222b\u00db\u00a3\u00a8\u0192\u2039\u2264\u00aa\u0192\u2039\u00b5\u03a9\u2019\u201a\u00bf\u00d4\u00a1\u00c0",	"--------------------------");
		   		Intent intent1 = new Intent();
				intent1.putExtra("filename", "mediamsg" + "_" + id + "_" + time + "_large.png");
				HttpConnService.getInstance().startCommand(Constants.UploadImage, intent1);   
		   		saveMyBitmap(bitName1, photo1);
				Intent intent = new Intent();			
				intent.putExtra("filename", "mediamsg" + "_" + id + "_" + time+ "_small.png");
				intent.putExtra("friend", friend);
				HttpConnService.getInstance().startCommand(Constants.UploadImage, intent);
		        Log.v("\u00c0\u02d8\u201d\u2013\u2026\u0153\u00a5\u00b4\u00d5\u00cd\u2265\u2026",	"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
				this.finish();
	        } catch (Exception e) {
	            Log.e("Exception", e.getMessage(),e);
	        }   				
		}		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closes on the first touch event of any action, including ACTION_DOWN, so the gesture
		// need not complete.
		this.finish();
		return true;
	}

	/**
	 * The single View parameter gives it the form of a click handler; it only closes the menu.
	 */
	public void jia4(View v) {
		this.finish();
	}

	/**
	 * Requests a square 1:1 crop of 400x400, returned inline as a bitmap in the result extras.
	 */
	public void startPhotoZoom(Uri uri) { 
		   Intent intent = new Intent("com.android.camera.action.CROP"); 
		   intent.setDataAndType(uri, "image/*"); 
		   // crop为true是设置在开启的intent中设置显示的view可以剪裁 
		   intent.putExtra("crop", "true"); 
		   // aspectX aspectY 是宽高的比例 
		   intent.putExtra("aspectX", 1); 
		   intent.putExtra("aspectY", 1); 
		   // outputX,outputY 是剪裁图片的宽高 
		   intent.putExtra("outputX", 400); 
		   intent.putExtra("outputY", 400); 
		   intent.putExtra("return-data", true); 
		   // The cropped bitmap comes back through onActivityResult under RESULT_REQUEST_CODE, in
		   // the "data" extra that getImageToView reads.
		   startActivityForResult(intent, RESULT_REQUEST_CODE); 
		   Log.v("\u00f7\u00a5\u2013\u2013\u00b5\u03a9startPhotoZoom\u221a\u00aa\u201d\u2013\u0192\u00ff\u00a3\u00f8",	"------");
	} 
	
	/**
	 * Saves the cropped bitmap from the "data" extra as a large file and a quarter-size small
	 * file, queues both uploads and closes. With no extras it does nothing and the menu stays
	 * open.
	 */
	private void getImageToView(Intent picdata) { 
		//data为从处理后空间过来的数据
		 Bundle extras = picdata.getExtras();
		 if (extras != null) { 
			 photo = extras.getParcelable("data"); 
			 // small scales each side by 0.25, so a 400x400 crop gives a 100x100 small image.
			 photo1 = small(photo);
			 String bitName;
			 String bitName1;
			try { 
				 Date currDate = new Date(System.currentTimeMillis());
				 time=String.valueOf(currDate.getTime());
				 id = MyProfile.getInstance().user.getUserId();
				 Log.v("\u2014\u00b0\u00bb\u00b0\u00d5\u00ba\u2206\u00a8\u00b5\u0192save\u00f7\u00c6\u00ab\u221e\u00b5\u0192id",	"--------------------------"+id);
		 		 bitName = "mediamsg" + "_" + id + "_" + time + "_large";
		 		 bitName1 = "mediamsg" + "_" + id + "_" + time + "_small";
		 		 entity.setSmallImage(bitName1);
		 		 entity.setLargeImage(bitName);
				 saveMyBitmap(bitName, photo);
				 Log.v("\u2014\u00b0\u00bb\u00b0\u00d5\u00ba\u2206\u00a8\u00b5\u0192save\u00f7\u00c6\u222b\u00db\u00a3\u00a8\u0192\u2039\u2264\u00aa\u0192\u2039\u00b5\u03a9\u2019\u201a\u00bf\u00d4\u00a1\u00c0",	"--------------------------");
					Intent intent1 = new Intent();
					intent1.putExtra("filename", "mediamsg" + "_" + id + "_" + time + "_large.png");
					HttpConnService.getInstance().startCommand(Constants.UploadImage, intent1);   
					Log.v("\u2026\u0153\u00a5\u00b4\u00a5\u00db\u00d5\u00ba\u2206\u00a8\u00f8\u2122\u00a0\u00ba",	"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
					saveMyBitmap(bitName1, photo1);
					Log.v("\u00a5\u00db\u2013\u00b0\u00d5\u00ba\u2206\u00a8\u00a0\u00ab\u2264\u00aa\u00a0\u00ab\u2018\u2044\u00b1\u00e6\u00b5\u00ff\u00b1\u00a3\u00a5\u00ca\u00a1\u00c0",	"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
		  	// The small upload and finish sit outside the try, so they still run after a save
		  	// failure.
		  	Intent intent = new Intent();			
		    intent.putExtra("filename", "mediamsg" + "_" + id + "_" + time+ "_small.png");
		    intent.putExtra("friend", friend);
		    HttpConnService.getInstance().startCommand(Constants.UploadImage, intent);
		    Log.v("\u2026\u0153\u00a5\u00b4\u2013\u00b0\u00d5\u00ba\u2206\u00a8\u00f8\u2122\u00a0\u00ba",	"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		   	this.finish();
		 
		 } 
	} 
   /**
     * 保存位图到本地
     * 
     * @param bitName 文件名（不含扩展名）
     * @param mBitmap 要保存的位图
     * @throws IOException */
    
    public  void saveMyBitmap(String bitName,Bitmap mBitmap) throws IOException{
    	// Writes <savePath>/<bitName>.png, e.g. mediamsg_7_1234_small.png. createNewFile leaves an
    	// existing file in place, and the output stream then overwrites its contents.
    	File f = new File(HttpConnService.getInstance().savePath+"/"+ bitName  + ".png");
            f.createNewFile();
    	FileOutputStream fOut = null;
    	try {
    		fOut = new FileOutputStream(f);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
    	try {
    		// Flush and close errors are printed and swallowed, so createNewFile is the only place
    		// an IOException can leave this method.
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
    private static Bitmap small(Bitmap bitmap) {  
	    Matrix matrix = new Matrix();  
	    matrix.postScale(0.25f,0.25f); //长和宽放大缩小的比例  
	    // Filtering smooths the downscale, and both sides scale from the full source, e.g. 400x300
	    // becomes 100x75.
	    Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);  
	    return resizeBmp;  
	}
  
    
    
	//拉黑功能
    private void dialog() {
		// Asks whether to block the friend. Either answer dismisses the dialog and closes the
		// menu.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.tianjiaheimingdan);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Log.v("f------------", ""+String.valueOf(friend));
						// Setting BlockType before updateFriend is what stores the block. The list
						// refresh and the "UPdateall" broadcast then follow.
						friend.setFriendType(Constants.BlockType);
			  	    	MyProfile.getInstance().frienddao.updateFriend(friend);
						Log.v("friend_block", ""+String.valueOf(friend));
						Log.v("\u00c0\u02d8\u201d\u2013\u00b5\u0192\u222b\u221a\u201d\u2014", ""+MyProfile.getInstance().frienddao.getAllFriend());
						 //更新好友列表
				  	    HttpConnService.updatefriendlist();	
				  	    Intent mIntent = new Intent("UPdateall");
						sendBroadcast(mIntent);
						dialog.dismiss();
						Jia.this.finish();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Jia.this.finish();
					}
				});
		builder.create().show();
	}
    
   	
   	
	//收到CloseAll广播时关闭本界面
  	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			// The filter adds only CloseAll, so this check matches every broadcast the receiver
  			// gets.
  			if (intent.getAction().equals("CloseAll")) {
  				Jia.this.finish();
  			}
  		}
  	};
  	/**
  	 * Must run before onDestroy, because its unregisterReceiver call expects this registration to
  	 * exist.
  	 */
  	public void registerBroadcastReceiver() {
  		IntentFilter myIntentFilter = new IntentFilter();
  		myIntentFilter.addAction("CloseAll");
  		// 注册广播
  		registerReceiver(mBroadcastReceiver, myIntentFilter);
  	}

  	@Override
  	protected void onDestroy() {
  		// Unregistering before super.onDestroy keeps CloseAll broadcasts from reaching a destroyed
  		// activity.
  		unregisterReceiver(mBroadcastReceiver);
  		super.onDestroy();
  	}

}
