package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;

/**
 * Records a video through the system camera app, copies it to savePath and sends it for
 * upload to the friend passed in the "friend" extra.
 */
public class Vedio extends Activity {

	private Button mButton;

	private String time;

	public String id;

	private String path;

	private String vedioname;

	private Friend friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vedio);
		friend = (Friend) getIntent().getSerializableExtra("friend");
		id = MyProfile.getInstance().user.getUserId();
		mButton = (Button) findViewById(R.id.start);
		mButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				mIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
				mIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 70);
				startActivityForResult(mIntent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
			if (requestCode == 0) {

					Date currDate = new Date(System.currentTimeMillis());
					currDate.getTime();
					// The millisecond timestamp makes the file name unique per recording, for
					// example user "42" gives "42_<millis>.mp4".
					time = String.valueOf(currDate.getTime());

					AssetFileDescriptor videoAsset = getContentResolver()
							.openAssetFileDescriptor(data.getData(), "r");

					FileInputStream fis = videoAsset.createInputStream();
					File tmpFile = new File(HttpConnService.getInstance().savePath, id + "_" + time
							+ ".mp4");
					FileOutputStream fos = new FileOutputStream(tmpFile);
					path = tmpFile.toString();
					// The bare file name, e.g. "42_123.mp4"; the upload reads it from savePath.
					vedioname = tmpFile.getName();

					// copy the recorded video to savePath
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of stream; the loop also stops on a zero-length read.
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					fis.close();
					fos.close();
					friend.getFriendUserId();
					Intent intent = new Intent();

					intent.putExtra("filename", vedioname);
					intent.putExtra("friend", friend);

					// The upload command gets only the bare file name and the friend; the copy
					// stays in savePath.
					HttpConnService.getInstance().startCommand(
							Constants.UploadImage, intent);
					Log.v("voice\u2026\u0153\u00a5\u00b4\u00a0\u201d\u2206\u00b5\u2265\u2026\u03c0\u00b6", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
					finish();
				}
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.failtosend, Toast.LENGTH_SHORT).show();
		}

	}

}
