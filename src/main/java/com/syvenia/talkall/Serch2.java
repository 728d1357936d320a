/*
 * Shows a fixed list of six group names taken from string resources and, when a row is tapped,
 * opens the Groupmembers screen for that group. The adapter only renders the names. The click
 * listener turns the tapped list position into a group id string and passes it as the "groupid"
 * extra.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.db.Friend;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class Serch2 extends Activity {
	private Button back;
	private String filename;
	private Bitmap bit;
	private Friend aFriend;
	private TextView textview;
	private HttpURLConnection conn;
	private String reqesGroupID;
	private String responseString ="";
	private List<Friend> searchResults = new ArrayList<Friend>();
	private ListView listview;
	private ImageView iv_header;
	private ListView menberList;
	private String[] groups;
	public static int selectedIndex = -1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serch2);
		// Array order decides the ids: the entry at index n opens "group_" + (n+1), so reordering
		// these resources changes which group each label leads to.
		groups = new String[]{
				getResources().getString(R.string.group_1),
				getResources().getString(R.string.group_2),
				getResources().getString(R.string.group_3),
				getResources().getString(R.string.group_4),
				getResources().getString(R.string.group_5),
				getResources().getString(R.string.group_6)
		};
		back =(Button)findViewById(R.id.serch2_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		textview = (TextView) findViewById(R.id.contacttitle) ;
		
		listview = (ListView)findViewById(R.id.listview);
		
		listview.setAdapter(new GroupAdapter(this, groups));

	
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// group ids are 1-based
				reqesGroupID ="group_" + (position+1);	
				// For example, tapping the third row (position 2) sends groupid "group_3" to
				// Groupmembers.
				Intent intent =new Intent(Serch2.this,Groupmembers.class);
				intent.putExtra("groupid",reqesGroupID);
				startActivity(intent);
				Log.v("\u00b5\u201e\u00aa\u02dc\u00a1\u00c0\u221a\u00aa\u201d\u2013",new StringBuilder().append(position).toString());
			}
		});

	}
	/**
	 * Adapter over a plain string array; each row shows one name in the groupitem layout.
	 */
	private class GroupAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private String[] mData;
		public GroupAdapter(Context context, String[] data) {
			       mInflater = LayoutInflater.from(context);
			       mData = data;
		}
	    public int getCount() {
	        return mData.length;
	    }
	
	    public Object getItem(int position) {
	        return mData[position];
	    }
	
	    /**
	     * Every row reports id 0; the click listener relies on position, not on this id.
	     */
	    public long getItemId(int position) {
	        return 0;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new row is inflated on every call and convertView is not used, so no state from a
	        // recycled row carries over.
	        View view = mInflater.inflate(R.layout.groupitem, null);
	        TextView tv = (TextView)view.findViewById(R.id.g_s_tv);
	        tv.setText(mData[position]);
	        return view;
	      }
	
	}

}
