/*
 * A dialog that lets the current user choose a new display name. On save, a name shorter than four
 * characters only gets a toast. Otherwise the dialog closes, and the new name plus the user's
 * other profile fields are sent as a "sendNewDisplayname" broadcast and as a SaveUserProfile
 * command to HttpConnService. The local User is then updated and written through userdao.
 */
package com.syvenia.talkall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;

public class SetDisplayname extends Dialog{
    private Button exitButton;
    private Button saveNameButton;
    public String android_id;
    private EditText usernameEditText;
    public User u;
	public SetDisplayname(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android_id = Settings.Secure.getString(getContext().getContentResolver(), 
                Settings.Secure.ANDROID_ID);
		setContentView(R.layout.setname);
		// u is the same object as MyProfile's user, so changing its name below also changes what
		// every other screen reading that user sees.
		u = MyProfile.getInstance().user;
		
    	 saveNameButton=(Button)findViewById(R.id.logindialog_loginButton);
    	 exitButton=(Button)findViewById(R.id.logindialog_exitAppButton);
    	 usernameEditText=(EditText) findViewById(R.id.newDispalyname);
    	 setTitle(R.string.newdisplayname);

    	 exitButton.setOnClickListener(new View.OnClickListener() {
    	 	 public void onClick(View v) {
    	 		dismiss();
           	}    
         });
         
    	 saveNameButton.setOnClickListener(new View.OnClickListener(){
    		
    		 public void onClick(View v) {
    			 // For example, "abc" (length 3) only shows the atlfc toast, while "abcd" is
    			 // saved.
    			 String name = usernameEditText.getText().toString();
    			 // display names need at least four characters
    			 if(name.length() < 4){
    				 Toast.makeText(getContext(), R.string.atlfc, Toast.LENGTH_LONG).show();
    			 } else {
    			 dismiss();
    			 // One intent serves both as the broadcast and as the startCommand payload; it
    			 // carries every profile field, and only Displayname holds a new value.
    			 Intent intent=new Intent();
    			 intent.setAction("sendNewDisplayname");
    			 intent.putExtra("id", u.getUserId());
    			 intent.putExtra("Displayname", usernameEditText.getText().toString());
    			 intent.putExtra("gender", u.getGender());
    			 intent.putExtra("describe", u.getDescribe());
    			 intent.putExtra("country", u.getCountry());
    			 intent.putExtra("learn", u.getLearn());
    			 intent.putExtra("speak", u.getSpeak());
    			 Log.v("u-----------------setname-84", ""+u);
    			 getContext().sendBroadcast(intent);
    	    	 HttpConnService.getInstance().startCommand(Constants.SaveUserProfile, intent);
    	    	    	 
    	    	 // Only the display name really changes; the other setters write back the values
    	    	 // just read before userdao.update stores the whole User.
    	    	 u.setUserId(u.getUserId());
    			 u.setDisplayName(usernameEditText.getText().toString());
  			     u.setDescribe(u.getDescribe());
  			     u.setGender(u.getGender());
  			     u.setCountry(u.getCountry());
  			     u.setSpeak(u.getSpeak());
  			     u.setLearn(u.getLearn());
    	    	 MyProfile.getInstance().userdao.update(u);
    	     }
	      }
  	 
   });	
     
}
}
