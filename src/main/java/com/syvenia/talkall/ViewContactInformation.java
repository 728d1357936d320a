/*
 * Shows one stored friend's profile. It loads the Friend record for the "contactid" extra from
 * FriendDao, fills the text views, and turns the country and language codes into names through
 * MyProfile's lookup lists. It also shows the cached small profile picture. On create it registers
 * itself with HttpConnService under a notify map holding the name and contact id, then asks the
 * service to refresh that contact. doSomething, the UpdateNotify callback, redraws the screen with
 * updateHeader on, which also starts a background picture download. A confirmation dialog marks
 * the friend as blocked, saves the change and broadcasts "UPdateall".
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.User;

import java.util.HashMap;
import java.util.List;

public class ViewContactInformation extends Activity implements UpdateNotify {
	private Button btn_back;
	private TextView tv_1,tv_2,tv_3,tv_4,tv_5,tv_6;
	private TextView tv_des;
	private TextView contacttitle;
	private List<Friend> friendList;
	private Friend f;
	private User user;
	private Bitmap bit;
	private String headpath;
	private String contactid;
	/**
	 * onCreate and onDestroy each build a map with this name and the contact id, so both maps must
	 * keep the same two entries.
	 */
	private String notifyName="UpdateContactInformation";
	private ImageView iv;
	/**
	 * False on the first draw; doSomething sets it to true and nothing resets it, so every later
	 * updateContactView also starts DownloadImgTask.
	 */
	private Boolean updateHeader=false;
	
	/**
	 * The removal entry carries only the notify map and no activity reference, unlike the one
	 * added in onCreate.
	 */
	protected void onDestroy(){
		MyActivity ac=new MyActivity();
		HashMap<String,Object> acMap=new HashMap<String,Object>();
		acMap.put("NotifyName", notifyName);
		acMap.put("contactid", contactid);
		ac.notify=acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contact_information);
		MyActivity ac = new MyActivity();
		// The extra must be present: getStringExtra returns null when it is missing, and calling
		// toString on it then throws NullPointerException.
		contactid = getIntent().getStringExtra("contactid").toString();
		ac.activity=this;
		HashMap<String,Object> acMap=new HashMap<String,Object>();
		acMap.put("NotifyName", notifyName);
		acMap.put("contactid", contactid);
		ac.notify=acMap;
		HttpConnService.getInstance().addActivity(ac);
		// Draws the locally stored data right away, before the refresh below has any result.
		updateContactView(contactid);
		btn_back = (Button) findViewById(R.id.vci_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				finish();
			}
		});
		Intent intent=new Intent();
		intent.putExtra("id", contactid);
		// Asks the service to refresh this contact, passing the id under the "id" key.
		HttpConnService.getInstance().startCommand(Constants.UpdateContactInformation, intent);

	}
	
	/**
	 * Fetches the friend's small profile picture through HttpConnService off the UI thread, then
	 * shows it on the UI thread.
	 */
	public class DownloadImgTask extends AsyncTask<String,Float,Bitmap>{

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result keeps whatever picture is already shown.
			if (result != null)
			{
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(result,5));
				iv.setBackgroundDrawable(drawable);
				Intent mIntent = new Intent("UPdateall");
				sendBroadcast(mIntent);
			} 
		}
		
		@Override
		protected Bitmap doInBackground(String... arg0) {

			// Reads f when the task runs, so it uses whichever friend the last updateContactView
			// loaded.
			Intent intent=new Intent();
			intent.putExtra("filename", "profilepic_"+f.getFriendUserId()+"_small.png");
			return HttpConnService.getInstance().getImage(intent);

		}
		
	};
	
	/**
	 * Reads the contact id from the notify map and turns updateHeader on, so this redraw and every
	 * later one also downloads a fresh picture.
	 */
	public void doSomething(HashMap<String,Object> notify){
		String cid=notify.get("contactid").toString();
		updateHeader=true;
		updateContactView(cid);
		
	}
	/**
	 * Uses the first Friend returned for cid; an empty list throws IndexOutOfBoundsException. The
	 * views are looked up again on every call.
	 */
	public void updateContactView(String cid){
		FriendDao fd = new FriendDao(getBaseContext());
		friendList = fd.getFriendByID(cid);
		f = friendList.get(0);	
		Log.v("f--------------",""+f);
		String id = f.getFriendUserId();
		String displayname = f.getFriendDisplayName();
		int gender = f.getGender();
		String describe = f.getDescribe();
		String country = f.getCountry();
		String speak = f.getSpeak();
		String learn = f.getLearn();
		contacttitle = (TextView) findViewById(R.id.contacttitle);
		tv_des = (TextView) findViewById(R.id.contact_describe);
		iv=(ImageView)findViewById(R.id.contact_userhead);
		tv_1 = (TextView) findViewById(R.id.contact_id);
		tv_2 = (TextView) findViewById(R.id.contact_displayname);
		tv_3 = (TextView) findViewById(R.id.contact_gender);
		tv_4 = (TextView) findViewById(R.id.contact_country);
		tv_5 = (TextView) findViewById(R.id.contact_speak);
		tv_6 = (TextView) findViewById(R.id.contact_learn);
				
		contacttitle.setText(displayname);
        if(describe==null){
			tv_des.setText("");
		}else{
			tv_des.setText(describe);
		}
		
		tv_1.setText(id);
		tv_2.setText(displayname);
		
		// Codes 1 and 2 map to male and female, and 0 blanks the text; any other value leaves the
		// previous text in place.
		if(gender==1){
			tv_3.setText(R.string.male);
		}else{
			if(gender==2){
				tv_3.setText(R.string.female);
			}else{
				if(gender==0){					
				tv_3.setText("");
				}	
			}
		}	
		
		Log.v("country:",country+"!!!");	
		// The code is split on ";" and the second field is a 1-based index, for example ";3" gives
		// countries.get(2). "0" or an empty string means no country, and a code with no ";" throws
		// ArrayIndexOutOfBoundsException.
		if(!country.equals("0")&&!country.equals("")){
			String[] arr = country.split(";");
			tv_4.setText(MyProfile.getInstance().countries.get(Integer.parseInt(arr[1])-1).getCountry_name());			
		}else{
			tv_4.setText("");
		}
		
		// Every field after the first is a 1-based index into speaks, and the names are joined
		// with commas. For example ";2;5" looks up speaks.get(1) and speaks.get(4), giving "A,B".
		// With only one field the loop does not run and last stays null.
		if(!speak.equals("0")&&!speak.equals("")){
			String[] arr = speak.split(";");
			String last=null;
			Log.v("last's value:",""+last);
			String speak_tv = "";
			for(int i=0;i<arr.length-1;i++){
				int index = Integer.parseInt(arr[i+1])-1;
				speak_tv = speak_tv+MyProfile.getInstance().speaks.get(index).getSpeak_name()+",";
				Log.v("\u00c0\u02d8\u2014\u00df\u201d\u00d4\u2014\u20181\u00a3\u222b",speak_tv);
				last=speak_tv.substring(0,speak_tv.length()-1);
				
			}	
			
			Log.v("\u00c0\u02d8\u2014\u00df\u201d\u00d4\u2014\u20182\u00a3\u222b",""+last);
			tv_5.setText(last);
		}else{
			tv_5.setText("");
		}
		
		// The learn code has the same format as speak and is also resolved against the speaks
		// list.
		if(!learn.equals("0")&&!learn.equals("")){
			String[] arr = learn.split(";");
			String last=null;
			String learn_tv = "";
			for(int i=0;i<arr.length-1;i++){
				int index = Integer.parseInt(arr[i+1])-1;
				learn_tv = learn_tv+MyProfile.getInstance().speaks.get(index).getSpeak_name()+",";
				last=learn_tv.substring(0,learn_tv.length()-1);
			}
			tv_6.setText(last);
		}else{
			tv_6.setText("");
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass only reads the image's dimensions, which computeSampleSize needs to
		// choose inSampleSize; the limit passed is 200*(3*64) = 38400.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_" + f.getFriendUserId() + "_small.png", opts);
		opts.inSampleSize = Size.computeSampleSize(opts, -1, 200*(3*64));
		opts.inJustDecodeBounds = false;
		// A missing or unreadable file makes decodeFile return null and the picture is left as it
		// was; an OutOfMemoryError is swallowed with the same result.
		try{
			bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_" + f.getFriendUserId() + "_small.png", opts);
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit,5));
				iv.setBackgroundDrawable(drawable);
			}
		}catch(OutOfMemoryError e){
		}
		// This runs only after doSomething has set updateHeader.
		if (updateHeader)
		{
			String filename = "profilepic_" + f.getFriendUserId() + "_small.png";
			DownloadImgTask task = new DownloadImgTask();
			task.execute("http://www.app.example/mediamessages/" + filename);
		}
	}
	
	/**
	 * Passes the contact id under "friendId", the key ViewContactSpeak reads.
	 */
	public void btn_checkSpeak(View v){
		Intent intent = new Intent(this,ViewContactSpeak.class);
		intent.putExtra("friendId", contactid);
		startActivity(intent);
	}
	
	/**
	 * Passes the contact id under "friendId", the key ViewContactLearn reads.
	 */
	public void btn_checkLearn(View v){
		Intent intent = new Intent(this,ViewContactLearn.class);
		intent.putExtra("friendId", contactid);
		startActivity(intent);
	}
	
	//举报
	public void jubao(View v){
		// Opens the block confirmation dialog.
		dialog();
		
	}
	
	/**
	 * This screen receives the id under the lower-case key "friendid".
	 */
	public void reportdetil(View v){
		Intent intent = new Intent(this,ReportDetil.class);
		intent.putExtra("friendid", contactid);
		startActivity(intent);
	}
	/**
	 * Yes sets the friend loaded by the last updateContactView to BlockType, saves it through
	 * MyProfile's dao and refreshes the service's friend list. It then broadcasts "UPdateall" and
	 * closes this screen. No only closes the dialog.
	 */
	private void dialog() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.tianjiaheimingdan);
	        builder.setTitle(R.string.notice);
	        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	        		Log.v("f------------",""+f);
	        		f.setFriendType(Constants.BlockType);
	        		MyProfile.getInstance().frienddao.updateFriend(f);
	        		Log.v("friend_block",""+f);
	        		Log.v("\u00c0\u02d8\u201d\u2013\u00b5\u0192\u222b\u221a\u201d\u2014",""+MyProfile.getInstance().frienddao.getAllFriend());		
	        		HttpConnService.updatefriendlist();
	        		Intent mIntent = new Intent("UPdateall");
	    		    sendBroadcast(mIntent);
	                dialog.dismiss();
	               finish();
	            	
	            }
	        });
	        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        builder.create().show();

	}
	
	
}
