/*
 * Stand-in for cn.sharesdk.onekeyshare.ShareAllGird of ShareSDK, which the package registry does
 * not serve. It hands the extras "title" and "text" on to Android's own share chooser
 * (ACTION_SEND, text/plain) and finishes.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShareAllGird extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("text"));
		startActivity(Intent.createChooser(send, title));
		finish();
	}
}
