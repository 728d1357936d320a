/*
 * Registration screen where the user chooses a display name for the user id passed in the "userid"
 * extra. When Register is tapped with a network and a name longer than three characters, a
 * background request sends the id, device id and name with the saveuserinfo action. A 200 response
 * replaces the locally stored user, sets MyProfile and opens MainIvm. onPostExecute then sends the
 * new profile through HttpConnService. Back exits through MyApplication.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.net.HttpURLConnection;
import java.net.URL;

public class Registe extends Activity{
	public EditText e_t;
	public String userid;
	public  String android_id;
	/**
	 * Set only when the server answers 200; onPostExecute reads it afterwards.
	 */
	public User u;
	public String name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		setContentView(R.layout.registe);
		
		userid=getIntent().getStringExtra("userid");
		Log.v("registe-userid", userid);
		//返回
		Button back=(Button) findViewById(R.id.reg_back_btn);
		back.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// Calls MyApplication's exit instead of finishing only this screen.
				MyApplication.getInstance().exit();
			}
		});
		Button button = (Button) findViewById(R.id.register_btn);
		e_t = (EditText) findViewById(R.id.reg_name);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//没网
				if(!CheckNetWork.getInstance(getApplicationContext()).isRecive){
					Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable,Toast.LENGTH_LONG).show();
				}else{
				name = e_t.getText().toString();
				Log.v("EditName", name);
				// The text is not trimmed, so spaces count: "Ann" gets the atlfc message, while
				// "Anna" or "  ab" is sent.
				if (name.length()>3) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							try {
								URL urlHttp = new URL("http://api.chat-server.example:7080/alltalkserver/userinfo");
								HttpURLConnection urlcon =(HttpURLConnection) urlHttp.openConnection();
								urlcon.setRequestMethod("GET");
								urlcon.setConnectTimeout(5000);
								urlcon.setRequestProperty("x-syvenia-cert","YOUR_CERT_TOKEN");
								urlcon.setRequestProperty("Deviceuuid", android_id);
								// The push id is built by prefixing the device id.
								urlcon.setRequestProperty("Pushid", "fakepush"+android_id);
								urlcon.setRequestProperty("Appname", "ivmessenger");
								urlcon.setRequestProperty("Userid", userid);
								urlcon.setRequestProperty("Displayname", name);
								urlcon.setRequestProperty("Action", "saveuserinfo");
								Log.v("RegisteCode", urlcon.getResponseCode()+"");

								// Any other status leaves u null and nothing is stored.
								if (urlcon.getResponseCode() == 200) {
									
									UserDao userDao=new UserDao(getBaseContext());
									// Clearing the table before the insert leaves only this user,
									// which Prepare later reads as the first row.
									userDao.delete();
									u =new User();
									u.setUserId(userid);
									u.setDisplayName(name);
									u.setDescribe(u.getDescribe());
									u.setGender(u.getGender());
									u.setCountry(u.getCountry());
									u.setLearn(u.getLearn());
									u.setSpeak(u.getSpeak());
									userDao.insert(u);
									MyProfile.getInstance().user=u;//保存此用户信息
								
									Intent i1 =new Intent();
									i1.setClass(Registe.this, MainIvm.class);
									startActivity(i1);
									finish();
								}
								urlcon.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							
							// If the request failed, u is null, so the first getter throws and the
							// catch shows the registefail toast instead of sending the profile.
							try {
								Intent i =new Intent();
								i.putExtra("id", u.getUserId());
								 i.putExtra("Displayname", u.getDisplayName()); 
								i.putExtra("gender", u.getGender());
								i.putExtra("describe", u.getDescribe());
				                i.putExtra("country",u.getCountry());
				                i.putExtra("learn",u.getLearn());
				                i.putExtra("speak", u.getSpeak());
				                HttpConnService.getInstance().startCommand(Constants.SaveUserProfile, i);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.registefail,Toast.LENGTH_LONG).show();
							}
						}
					}.execute( null,null, null);
				}else if(name.length()<=3){
					Toast.makeText(getApplicationContext(), R.string.atlfc ,Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), R.string.registefail ,Toast.LENGTH_LONG).show();
				}
			}
			}
		});
	}
}
