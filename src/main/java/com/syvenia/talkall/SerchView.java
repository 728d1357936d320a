/*
 * Shows the profile of the Friend passed in the "friend" extra and lets the user store that person
 * as a friend or as a stranger in the local friend table. onCreate reads the extra before
 * initView, which fills the text views and loads the small profile picture from HttpConnService's
 * save path. The add dialog looks up the id in frienddao. A new id is inserted, a blocked entry is
 * updated to the chosen type, and any other existing entry only gets a toast. After either choice
 * the dialog broadcasts "UPdateall", calls HttpConnService.updatefriendlist() and disables the add
 * button.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;

import java.util.List;

public class SerchView extends Activity {
	private ImageView iv;
	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private TextView tv_5;
	private TextView tv_6;

	private TextView contacttitle;
	private TextView tv_des;
	public Button btn_back;
	public Button addlist;
	public Friend f;
	private Bitmap bit;
	private String[] items;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_serch);
		
		// f must be set before initView and before the dialog, because both read it;
		// getSerializableExtra returns null when the extra is absent.
		f =(Friend) this.getIntent().getSerializableExtra("friend");
		initView();
		// The order of items is tied to the dialog's switch: index 0 (atof) stores a friend and
		// index 1 (atos) stores a stranger.
		items=new String[] {
				getResources().getString(R.string.atof),
				getResources().getString(R.string.atos)
			};
		addlist = (Button) findViewById(R.id.addlist);
		
		// hide the add button when the contact is already stored and not blocked
		if(MyProfile.getInstance().frienddao.getFriendByID(f.getFriendUserId()).size() > 0 &&
				MyProfile.getInstance().frienddao.getFriendByID(f.getFriendUserId()).get(0).getFriendType()
				!= Constants.BlockType){
			addlist.setVisibility(View.GONE);
		}
		btn_back = (Button)findViewById(R.id.vci_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initView() {
		Log.e("f--------------" , ""+f);
		// country, speak and learn are later compared with equals, so the Friend must carry
		// non-null strings for them; only describe is checked for null.
		String id = f.getFriendUserId();
		 String displayname = f.getFriendDisplayName();	
		 int  gender = f.getGender();
		 String  describe = f.getDescribe();	
		 String  country = f.getCountry();
		 String  speak = f.getSpeak();	
		 String  learn = f.getLearn();	
		
		 contacttitle = (TextView) findViewById(R.id.contacttitle);
		
		 tv_des = (TextView) findViewById(R.id.contact_describe);
		 iv = (ImageView) findViewById(R.id.contact_userhead);  
		 tv_1 = (TextView) findViewById(R.id.contact_id);
		 tv_2 = (TextView) findViewById(R.id.contact_displayname);	
		 tv_3 = (TextView) findViewById(R.id.contact_gender);     
		 tv_4 = (TextView) findViewById(R.id.contact_country);
		 tv_5 = (TextView) findViewById(R.id.contact_speak);	
		 tv_6 = (TextView) findViewById(R.id.contact_learn);	
		
				contacttitle.setText(displayname);
		 
			if(describe==null ){
				tv_des.setText("");
			}else{
				tv_des.setText(describe);
			}
			tv_1.setText(id);
			tv_2.setText(displayname);
			
			// Gender 1 and 2 map to string resources and 0 clears the field; any other value
			// leaves whatever text the layout already had.
			if(gender ==1){
				tv_3.setText(R.string.male);
			}else if(gender ==2){
				tv_3.setText(R.string.female);
			}else if(gender == 0){
				tv_3.setText("");
			}
			Log.v("country:", country+"!!!");
			
			
			
			// stored as ";"-separated 1-based indexes, "0" or "" meaning unset
			if(country.equals("0") ||  country.equals("") ){
								tv_4.setText("");
				}else{
			
					// Only c[1] is read, so the value is expected to begin with ";". For example,
					// ";5" splits to ["", "5"] and shows countries.get(4).
					String c[] = country.split(";");
					tv_4.setText(MyProfile.getInstance().countries.get(Integer.parseInt(c[1])-1).getCountry_name());
			
				}
			
			
			
			
			if(speak.equals("0") ||  speak.equals("") ){
				tv_5.setText("");
			}else{
				
			// The loop reads s[1] to s[n-1] and skips s[0], as the country code does. For example,
			// ";2;7" appends the names at speaks indexes 1 and 6, each followed by a comma.
			String s[] = speak.split(";");
			String speak_ ="";
			String speak_tv =null;
			for(int i = 0;i<s.length-1;i++){
				int j = i+1;
				int k = Integer.parseInt(s[j])-1;
				speak_ += MyProfile.getInstance().speaks.get(k).getSpeak_name()+",";
				Log.v("\u00c0\u02d8\u2014\u00df\u201d\u00d4\u2014\u20181\u00a3\u222b", speak_);
						
				// speak_tv is rebuilt on each pass, so after the last pass it holds the whole
				// joined list without its trailing comma.
				speak_tv = speak_.substring(0, speak_.length()-1);
			}  
			Log.v("\u00c0\u02d8\u2014\u00df\u201d\u00d4\u2014\u20182\u00a3\u222b", speak_tv);
			tv_5.setText(speak_tv);
			}
			if(learn.equals("0") ||  learn.equals("") ){
				tv_6.setText("");
			}else{
	            // Same ";"-prefixed index format as speak, and it is also resolved against the
	            // speaks list.
	            String l[] = learn.split(";");
			
			
			
					String speak_ = "";
					String learn_tv = null;
					for(int i = 0;i<l.length-1;i++){
					int j = i+1;
					int k = Integer.parseInt(l[j])-1;
						speak_ += MyProfile.getInstance().speaks.get(k).getSpeak_name()+",";
						
						learn_tv = speak_.substring(0, speak_.length()-1);
					}
			tv_6.setText(learn_tv);
		}
			
	
			// Two-pass decode: the first pass, with inJustDecodeBounds set, only reads the image
			// size into opts. Size.computeSampleSize then picks inSampleSize from those bounds
			// using the arguments -1 and 38400. The second pass decodes the scaled bitmap.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_" + f.getFriendUserId() + "_small.png", opts);
			opts.inSampleSize = Size.computeSampleSize(opts, -1,38400);
			opts.inJustDecodeBounds = false;
			try {
				bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_" + f.getFriendUserId() + "_small.png", opts);
				// decodeFile returns null when the file is missing or cannot be decoded, and the
				// head image is then left as it was; an OutOfMemoryError while decoding is caught
				// with the same result.
				if(bit != null){
					Drawable bitmapDrawable= new BitmapDrawable(HttpConnService.toRoundCorner(bit,10));
					iv.setBackgroundDrawable(bitmapDrawable);
				}
			}
			catch(OutOfMemoryError err){}

	}
	/**
	 * addlsit only opens the chooser; contacts are stored in the dialog's item handler.
	 */
	public void addlsit(View view){
		showDialog();
		
	}
	
	
	private void showDialog(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.friend)
		.setItems(items,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0: {
						final String selfid = MyProfile.getInstance().user.getUserId();
						final String friendid = f.getFriendUserId();
						final List<Friend> friendList = MyProfile.getInstance().frienddao.getFriendByID(friendid);
						// Four outcomes: the user's own id only gets the caddy toast; an unknown
						// id is inserted as FriendType; a blocked entry is updated to FriendType;
						// any other stored entry only gets the friendexist toast.
						if (friendList.size() == 0){
							if(friendid.equals(selfid)) 
								Toast.makeText(SerchView.this.getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();
							else{
								f.setFriendType(Constants.FriendType);
								MyProfile.getInstance().frienddao.insertFriend(f);
								Log.v("\u2264\u00aa\u00a5\u00ca\u2018\u2044\u00b5\u0192\u00a0\u00b1\u222b\u00dainsert", "----");
							}
						} else{
							if(friendList.get(0).getFriendType() == Constants.BlockType){
								f.setFriendType(Constants.FriendType);
								MyProfile.getInstance().frienddao.updateFriend(f);
								Log.v("\u00a5\u00ca\u2018\u2044\u00b5\u0192\u00a0\u00b1\u222b\u00daupdate", "----");
							} else {
								Toast.makeText(SerchView.this.getApplicationContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
							}
						}
						// These steps run in every branch, including the ones that only show a
						// toast, so the broadcast, the list refresh and the disabled button happen
						// even when nothing was stored.
						Log.v("add a friend", "" + f);
						Intent mIntent = new Intent("UPdateall");
	                    sendBroadcast(mIntent);
						HttpConnService.updatefriendlist();
						addlist.setBackgroundResource(R.drawable.btn_style_one_disabled);
						addlist.setClickable(false);
					}
					break;
					
					// Same flow as case 0 but with StrangerType, and the button gets the pressed
					// style instead of the disabled one.
					case 1:{
						final String friendid = f.getFriendUserId();
						final String selfid = MyProfile.getInstance().user.getUserId();
						final List<Friend> friendList = MyProfile.getInstance().frienddao.getFriendByID(friendid);
						if (friendList.size() == 0){
							if(friendid.equals(selfid)) {
								Log.v("userid\u25ca\u2018\u2026\u00cc\u00b5\u0192",MyProfile.getInstance().user.getUserId());
								Toast.makeText(SerchView.this.getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();
							}
							else{
								f.setFriendType(Constants.StrangerType);
								MyProfile.getInstance().frienddao.insertFriend(f);
							}
						} else{
							if(friendList.get(0).getFriendType() == Constants.BlockType){
								f.setFriendType(Constants.StrangerType);
								MyProfile.getInstance().frienddao.updateFriend(f);
							} else {
								Toast.makeText(SerchView.this.getApplicationContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
							}
						}
						Log.v("add a stranger ", "" + f);
						Intent mIntent = new Intent("UPdateall");
	                    sendBroadcast(mIntent);
						HttpConnService.updatefriendlist();
						addlist.setClickable(false);
						addlist.setBackgroundResource(R.drawable.btn_style_two_pressed);
					}
					break;
				}
			}
	
			
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
				dialog.dismiss();
			}
			
		})
		.show();
	}


}
