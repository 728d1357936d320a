/*
 * Static constants shared across the app: server endpoint strings, integer codes for request
 * types, operations and the friendUserType column, two storage directory paths and SQL table
 * definitions. None of it has behaviour; only the two storage paths are computed, once, when the
 * class is first loaded.
 */
package com.syvenia.common.util;

import android.os.Environment;

public class Constants {
	public static final String DOWN_LODA ="http://www.vendor.example/youcast/mediamessages/";
	public static final String UP_LODA ="http://www.vendor.example/youcast/mediamsg";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	public static final String ERROR_ID ="fake-android-push-id";
	
	public static final String CLOSEPHOTOACTIVITIES = "CloseAll";
	
	public static final String UPDATELISTVIEW = "UPdateall";
	public static final String UPDATELISTVIEW1 = "UPdatemic";
	public static final String UPDATELISTVIEW2 = "UPdateVedio";
	
	public static final String DOWNLOAD_IMAGE_FINISHED = "DOWNLOAD_IMAGE_FINISHED";
	public static final String SERVER_IP ="http://s2.vendor.example:7080/alltalkserver/userinfo";
	public static final String SERVER_TIME ="http://s2.vendor.example:9080";
	public static final String SMALLPIC_IP ="http://www.vendor.example/youcast/mediamessages/";
	public static final Integer GETLOCATIONINDEX = 0;
	public static final Integer GETLOCATIONLENGTH = 6;

	public static final Integer DownloadImage = 1;
	public static final Integer UploadImage= 2;
	public static final Integer GetProfileById= 3;
	public static final Integer SaveUserProfile= 4;

	//userType
	public static final Integer FriendType= 0;
	public static final Integer StrangerType= 1;
	/**
	 * FriendDao.getAllFriend and getFriendByLike filter on friendUserType < 2, so FriendType and
	 * StrangerType rows are returned and only BlockType rows are dropped.
	 */
	public static final Integer BlockType= 2;

	//operation
	public static final Integer UpdateContactInformation= 6;
	public static final Integer UpdateUserFriends= 10086;

	public static final String TEXT_SERVER_NAME = "s2.vendor.example";
	public static final Integer TEXT_SERVER_PORT = 5070;
	
	public static final String TRANSLATE = "http://translate.google.com";
	
	/**
	 * Both paths are resolved from Environment at class initialisation and then stay fixed for the
	 * process; this one nests AllTalks under the app's own data directory, the next one under
	 * external storage.
	 */
	public static final String NO_SDCARD = Environment.getDataDirectory().toString()+"/"+"data"+"/"+"com.syvenia.talkall"+"/"+"AllTalks";
	public static final String HAVE_SDCARD = Environment.getExternalStorageDirectory().toString() + "/"+"AllTalks";
	public static final String SYVENIA_SHARE_URL = "http://www.vendor.example/youcast/mediamessages/talkallpublic.html";

	
	/**
	 * DBOpenHelper.onCreate runs its own CREATE statements, not these: its friend table adds
	 * describe, country, speak and learn, which FriendDao reads, and its chatmessage key column is
	 * keyid where this one says id.
	 */
	public static final String FRIENDSQL="CREATE TABLE  IF NOT EXISTS friend (friendUserId text primary key not null,friendUserType integer,friendDisplayName text,headImage text,gender integer,age integer)";
	public static final String CHATMESSAGESQL =
			"CREATE TABLE IF NOT EXISTS chatmessage(id integer primary key autoincrement,"
					+ "msgID text,friendUserID text,msgInOrOut integer,type integer,status integer,textContent text,largeImage text,"
					+ "largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)";
	public static final String MsgSessionSQL="CREATE TABLE IF NOT EXISTS messageSession(sessionId text primary key not null,friendUserID text,friendDisplayName text,latestMsgBody text)";
	public static final String USERSQL = "CREATE TABLE  IF NOT EXISTS  userInfo (userId text primary key not null,userIdSecond text, "
			+ "displayName text, pushNotificationId text, deviceId text, userAccountStatus text, password text, headImage text, gender integer)";
}
