/*
 * Shows the user's message sessions as a list, reading them from MessageSessionDB and rebuilding
 * every row whenever the data may have changed. onCreate registers with HttpConnService under the
 * notify name "updateMsgsession" so that doSomething reloads the list, and it also listens for the
 * "UPdateall" broadcast, which first deletes sessions with blocked friends. Every reload goes
 * loadMsgSession → loadData → initData, which builds a new MainchatAdapter over plain row maps.
 * Tap, long-press and avatar handlers query the sessions again with allSessionsOrderById and index
 * them by list position, so they depend on that query returning the same order the rows were built
 * from.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Chat extends Activity implements UpdateNotify
{
	/**
	 * Opened in onCreate and shared by the receiver, the dialog, the avatar click and every
	 * reload.
	 */
	private MessageSessionDB msgdb;
	/**
	 * Holds the last queried sessions; handlers replace it with a fresh query before indexing by
	 * row position.
	 */
	private ArrayList<MessageSession> msgSessions = new ArrayList<MessageSession>();
	/**
	 * Position of the long-pressed row, written before showDialog and read later by the dialog's
	 * item listener.
	 */
	private int selectIndex;
	private int unreadCount;//未读消息 count
	/**
	 * The order matters: the dialog reports which = 0 for delete and 1 for view contact.
	 */
	private String[] menuItems;
	private List<Friend> listFriend;
	private Friend friend;
	private Bitmap bit;
	private ImageView ivUserHead;
	private String filename;
	private ListView listViewChat;
	/**
	 * Row maps built by loadData; each reload replaces the list and hands it to a new adapter.
	 */
	private List<Map<String, Object>> m_listItems;
	
	/**
	 * Handles the "UPdateall" action registered in onCreate: it removes sessions with blocked
	 * friends, then reloads.
	 */
	private BroadcastReceiver broadcastReceiverRef = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (msgSessions.size()>0) {
				for(int i=0;i<msgSessions.size();i++){
					MessageSession msgsession=	msgSessions.get(i);
					String friendId = msgsession.getFriendUserId();
					
					FriendDao fdao = MyProfile.getInstance().frienddao;
					// Uses the first friend record returned for the session's user id.
					Friend friend = fdao.getFriendByID(friendId).get(0);
					// Sessions whose friend type equals Constants.BlockType are deleted before the
					// list is rebuilt.
					if( friend.getFriendType() == Constants.BlockType){
						msgdb.deleteFriend( friendId );//删除被屏蔽好友的会话
					}
				}
			}
			loadMsgSession();//刷新消息列表
		}
	};
	/**
	 * Unread counts keyed by friend user id; onCreate points this at the service's map, while
	 * getView and doSomething read the service's map directly.
	 */
	public Map<String,Integer> weidu = new HashMap<String, Integer>();
	
	/**
	 * Opens the home screen instead of finishing, so this activity and its receiver and service
	 * registration stay in place.
	 */
	public void onBackPressed()
	{
		Intent i = new Intent("android.intent.action.MAIN");  
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		i.addCategory("android.intent.category.HOME");  
		startActivity(i);
	}
	@Override
	protected void onDestroy()
	{
		// Passes a MyActivity carrying the same NotifyName as the one registered in onCreate.
		MyActivity ac = new MyActivity();
		HashMap<String,Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "updateMsgsession");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiverRef);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registers this activity with the service so "updateMsgsession" notifications reach
		// doSomething.
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String,Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "updateMsgsession");
		ac.notify = acMap;
		HttpConnService.getInstance().addActivity(ac);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_chat);
		
		menuItems = new String[] { getResources().getString(R.string.shanchu), getResources().getString(R.string.chakan) };
	
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("UPdateall");
		registerReceiver(broadcastReceiverRef, myIntentFilter);
		msgdb =  new MessageSessionDB(getBaseContext());
		weidu = HttpConnService.getInstance().weidu;
		
		listViewChat = (ListView) findViewById(R.id.mainchatListview);
		listViewChat.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				try
				{
					// Queries again so that position indexes the same ordered list the rows were
					// built from; any exception, such as a missing friend record, makes the tap do
					// nothing.
					MessageSessionDB dao = new MessageSessionDB(getBaseContext());
					msgSessions = (ArrayList<MessageSession>) dao.allSessionsOrderById();
					
					MessageSession msgSession = msgSessions.get(position);
					String friendId = msgSession.getFriendUserId();
					
					FriendDao fd = new FriendDao(getBaseContext());
					listFriend = fd.getFriendByID(friendId);
					friend = listFriend.get(0);
					Intent intentRef = new Intent(Chat.this, ChatActivity.class);

					intentRef.putExtra("friend", friend);
					startActivity(intentRef);
				}
			catch (Exception e)
			{
			}			
			}
		});

		listViewChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				// Saved for the dialog listener, which runs after this method returns.
				selectIndex = position;
				showDialog();
				
				// consumed, so releasing the press does not also open the chat
				return true;
			}
		});

		loadMsgSession();//加载消息
	}
	
	/**
	 * Creates a new adapter on every call, so each reload rebuilds every visible row.
	 */
	public void initData()
	{
		listViewChat.setAdapter(new MainchatAdapter(getApplicationContext(),m_listItems));
	}

	/**
	 * Called through UpdateNotify: reloads the list and, when any unread count exists, broadcasts
	 * "UpdateMSGBtn" so the unread icon is refreshed.
	 */
	@Override
	public void doSomething(HashMap<String, Object> notify) {
	
		loadMsgSession();
		//控制未读消息图标
		if(HttpConnService.getInstance().weidu!=null && HttpConnService.getInstance().weidu.size()>0)
		{
			   Intent mIntent = new Intent("UpdateMSGBtn");
			   sendBroadcast(mIntent);		   
		}
	}
	
	/**
	 * A NullPointerException during the query or the rebuild is swallowed, leaving the list as it
	 * was.
	 */
	public void loadMsgSession() {
		try
		{
		// This ordering is what every position-based lookup in the handlers relies on.
		msgSessions = (ArrayList<MessageSession>) msgdb.allSessionsOrderById();
		loadData();
		}
		catch( NullPointerException e)	{}
	}

	public void loadData()
	{
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// With no sessions the adapter gets an empty list, which clears the screen.
		if (msgSessions.size() > 0)
		{
			for (int i = 0; i < msgSessions.size(); i++)
			{
				try
				{
					MessageSession msgsession = msgSessions.get(i);
					Map<String, Object> listItem = new HashMap<String, Object>();
					// The session id is read as epoch milliseconds: for example "86400000" formats
					// as "01/02/1970 00:00" when the default zone is UTC.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					TimeZone zone = TimeZone.getDefault();
					sdf.setTimeZone(zone);
					// A session id that is not numeric throws here, and the catch drops only that
					// session.
					Date senddate = new Date(Long.parseLong(msgsession.getSessionId()));
					String senddateSdf = sdf.format(senddate);
					// The "sessionId" key holds the formatted time, not the raw id.
					listItem.put("sessionId", senddateSdf);
					listItem.put("friendUserId", msgsession.getFriendUserId());
					listItem.put("friendDisplayName",msgsession.getFriendDisplayName());
					listItem.put("latestMsgBody", msgsession.getLatestMsgBody());

					listItems.add(listItem);
				}
				catch (Exception e)	{}
			}
		}
		m_listItems = listItems;
		initData();
	}
	
	private void showDialog()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the index into menuItems.
				switch (which)
				{
				case 0:
					try
					{
						// Queries again so selectIndex points into the same ordering the rows were
						// built from.
						msgSessions = (ArrayList<MessageSession>) msgdb.allSessionsOrderById();
						MessageSession msgsession = msgSessions.get(selectIndex);
						String msgsessionid = msgsession.getFriendUserId();
						// Deleting by the friend's user id removes that friend's session.
						msgdb.deleteFriend(msgsessionid);// 删除消息会话
						loadMsgSession();// 刷新消息列表
						// Returns so that a successful delete does not go on to the view-contact
						// case.
						return;
					}
					catch (Exception e)
					{
					}
					// 删除失败时继续执行查看联系人
				case 1:
					try
					{
						msgSessions = (ArrayList<MessageSession>) msgdb.allSessionsOrderById();
						MessageSession msgsession = msgSessions.get(selectIndex);
						String friendid = msgsession.getFriendUserId();

						Intent intentRef = new Intent(Chat.this,ViewContactInformation.class);
						intentRef.putExtra("contactid", friendid);
						startActivity(intentRef);
					}
					catch (Exception e)
					{
					}
					break;
				}
			}
		};

		new AlertDialog.Builder(this)
				.setTitle(R.string.handle)
				.setItems(menuItems,listener)
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Opens the SerchList screen.
	 */
	public void addfriends(View v)
	{
		Intent intent = new Intent(Chat.this,SerchList.class);
		startActivity(intent);
	}

	/**
	 * Also acts as the click listener for each row's avatar, using the row position stored in the
	 * view tag.
	 */
	public class MainchatAdapter extends BaseAdapter implements View.OnClickListener
	{
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public MainchatAdapter(Context context, List<Map<String, Object>> data)
		{
			mInflater = LayoutInflater.from(context);
			mData = data;
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			// Inflates a new view for each call and does not reuse convertView.
			View view = mInflater.inflate(R.layout.main_chat_items, null);

			// Stores the row's avatar view in the outer field, which DownloadImgTask also writes
			// to.
			ivUserHead = (ImageView) view.findViewById(R.id.mainchat_userhead);
			
			TextView tvdisplayname = (TextView) view.findViewById(R.id.mainchat_displayname);
			TextView tvlasttalktime = (TextView) view.findViewById(R.id.mainchat_lasttalktime);
			TextView tvlastmsg = (TextView) view.findViewById(R.id.mainchat_lastmessage);
			final ImageView buttonnum = (ImageView) view.findViewById(R.id.mainchat_num);
			Map<String, Object> temp = mData.get(position);
			//好友昵称
			tvdisplayname.setText(temp.get("friendDisplayName").toString());
			//时间
			tvlasttalktime.setText(temp.get("sessionId").toString());
			
			String latestMsgBody = temp.get("latestMsgBody").toString();//最近一条消息
			String friendUserId = temp.get("friendUserId").toString();
			//未读消息号码
			if (HttpConnService.getInstance().weidu != null&& HttpConnService.getInstance().weidu.get(friendUserId) != null)
			{
				unreadCount = HttpConnService.getInstance().weidu.get(friendUserId);
				buttonnum.setVisibility(View.VISIBLE);
				// A count of 1 or more sets the badge image and sends "UpdateMSGBtn" once for each
				// such row drawn.
				if (unreadCount >= 1)
				{
					buttonnum.setBackgroundResource(R.drawable.tabbar_point_new123);
					Intent mIntent = new Intent("UpdateMSGBtn");
					sendBroadcast(mIntent);
				}
			}
			ChatMessageDAO chatDao= new ChatMessageDAO(getBaseContext());
			// 0 shows the message text, while 1, 2 and 3 show the image, voice and video labels;
			// any other value leaves the text view as inflated.
			int msgType = chatDao.getMsgType(friendUserId);
			if (msgType == 0)
			{
				tvlastmsg.setText(latestMsgBody);
			}
			else if(msgType==1)
			{
				tvlastmsg.setText(R.string.image);
			}
			else if(msgType==2)
			{
				tvlastmsg.setText(R.string.voice);
			}
			else if(msgType==3)
			{
				tvlastmsg.setText(R.string.vedio);
			}
			
			// Two passes: the first reads only the image bounds, then Size.computeSampleSize picks
			// a sample size for a budget of 4*120*80 = 38,400 pixels before the real decode.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The file path is savePath + "/profilepic_<id>_small.png", so id "42" gives
			// ".../profilepic_42_small.png".
			BitmapFactory.decodeFile(HttpConnService.getInstance().savePath	+ "/profilepic_" + temp.get("friendUserId").toString() + "_small.png", opts);
			opts.inSampleSize = Size.computeSampleSize(opts, -1,4*120*80);
			opts.inJustDecodeBounds = false;
			try
			{
			  bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_"
              		+ temp.get("friendUserId").toString() + "_small.png", opts);
			}catch(OutOfMemoryError e){ }
			if (bit != null)
			{
				// Rounds the avatar's corners with radius 8 before using it as the background.
				Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));
				ivUserHead.setBackgroundDrawable(drawable);
			}
			
			// The position tag lets onClick find the session again.
			ivUserHead.setTag(position);
			ivUserHead.setOnClickListener(this);
			
			return view;
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				// Reads the row position from the tag, queries again, and opens
				// ViewContactInformation with the friend id as "contactid".
				int index = (Integer) v.getTag();
				msgSessions = (ArrayList<MessageSession>) msgdb.allSessionsOrderById();
				MessageSession msgsession = msgSessions.get(index);
				String friendid = msgsession.getFriendUserId();
				Intent intentRef = new Intent(Chat.this,ViewContactInformation.class);
				intentRef.putExtra("contactid", friendid);
				startActivity(intentRef);
			}
			catch (Exception e) {}			
		}
		
		/**
		 * Fetches an image through HttpConnService.getImage off the UI thread, using the outer
		 * filename field, then sets it rounded on ivUserHead on the UI thread.
		 */
		public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>
		{
			@Override
			protected void onPostExecute(Bitmap bit)
			{
				if (bit != null)
				{
					Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));
					ivUserHead.setBackgroundDrawable(drawable);
				}
			}

			@Override
			protected Bitmap doInBackground(String... arg0)
			{
				Intent intent = new Intent();
				intent.putExtra("filename", filename);
				return HttpConnService.getInstance().getImage(intent);
			}
		}
}
}
