/*
 * Lets the user edit the free-text description of their own profile. On create it fills the text
 * box from the User held by MyProfile. Pressing OK writes the new text into that same User
 * instance, saves it through MyProfile's userdao and broadcasts a "sendDescribeIntent" carrying
 * every profile field. It then hands the same intent to HttpConnService's SaveUserProfile command
 * and closes. The back button closes without saving anything.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

public class Describe extends Activity {
	private Button back;
    private Button done;
    private EditText et_dec;
    
    private String id;
    public User u;
    private String dec;
    private String dec_content;
    private UserDao userdao;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.describe);
        
        // A reference to MyProfile's own User object, so setDescribe below changes the profile
        // every other reader of MyProfile.user sees.
        this.u=MyProfile.getInstance().user;
    	
    	
    	back=(Button)findViewById(R.id.dec_back_btn);
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
        et_dec=(EditText)findViewById(R.id.et_dec);
        dec=u.getDescribe();
        // A missing description shows an empty box, and so does any value ending in "null", such
        // as the text "null" itself.
        if(dec==null ||dec.endsWith("null")){
        	et_dec.setText("");
        }else{
        	et_dec.setText(dec);
            // Puts the cursor after the last character, so typing appends to the existing text.
            et_dec.setSelection(dec.length());
        }
    	
        
    	done=(Button)findViewById(R.id.btn_ok);
    	done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dec_content=et_dec.getText().toString();
				
		        // These calls set each field to its current value; of this group, only setDescribe
		        // changes the object.
		        u.setUserId(u.getUserId());
		        u.setDisplayName(u.getDisplayName());
		        u.setGender(u.getGender());
		        u.setDescribe(dec_content);
		        u.setSpeak(u.getSpeak());
		        u.setCountry(u.getCountry());
		        u.setLearn(u.getLearn());
		        MyProfile.getInstance().userdao.update(u);
		        
		        Intent i = new Intent("sendDescribeIntent");
				i.putExtra("id", u.getUserId());
				i.putExtra("Displayname", u.getDisplayName());
				i.putExtra("gender", u.getGender());
				i.putExtra("describe", dec_content );
				Log.v("dec_content:", dec_content);
				// Null country, learn and speak go out as empty strings. The description is sent
				// exactly as typed, possibly empty.
				i.putExtra("country", u.getCountry() == null ? "" : u.getCountry());
				i.putExtra("learn", u.getLearn() == null ? "" : u.getLearn());
				i.putExtra("speak", u.getSpeak() == null ? "" : u.getSpeak());
				sendBroadcast(i);
				
				// The broadcast intent, already holding every profile field, is reused as the
				// payload of the save-profile command.
				HttpConnService.getInstance().startCommand(Constants.SaveUserProfile, i);
				
				finish();
			}
		});
    	
	}
}
