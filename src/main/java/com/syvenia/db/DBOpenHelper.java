/*
 * Opens the app's SQLite file user.db and creates its four tables on first open, with one
 * process-wide instance handed out by getInstance. The DAOs take that instance, ask it for a
 * writable database per operation and close it afterwards, which the reference taken in
 * getWritableDatabase balances.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "user.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Shared helper, set once by getInstance and never cleared afterwards.
	 */
	private static DBOpenHelper sInstance;

	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when user.db does not exist yet; the IF NOT EXISTS clauses keep a repeated run
	 * from failing on existing tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log.v("DBOpenhelper--oncreate", "-----------------");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS userInfo "
				+ "(userId text primary key not null,userIdSecond text, "
				+ "displayName text, pushNotificationId text, "
				+ "deviceId text, userAccountStatus text, password text, headImage text, gender integer,describe text,country text,speak text,learn text)");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS friend " +
				"(friendUserId text primary key not null," +
				"friendUserType integer," +
				"friendDisplayName text," +
				"headImage text," +
				"gender integer," +
				"age integer," +
				"describe text,country text,speak text,learn text" +
				") ");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS chatmessage("
				+ "keyid integer primary key autoincrement,"
				+ "msgID text,friendUserID text,msgInOrOut integer,type integer,status integer,textContent text,largeImage text,"
				+ "largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS messageSession (sessionId text primary key not null, friendUserId text, friendDisplayName text, latestMsgBody text)");
	}

	/**
	 * Called only when DATABASE_VERSION is raised above the version stored in the file; it does
	 * nothing, so existing tables keep their old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * The DAOs close the database they got when done, while the message thread and the UI use
	 * the shared helper at once: each call on it takes its own reference, so one caller's close
	 * leaves the database open for another still using it.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		// Only the shared instance takes the extra reference; a helper made with the public
		// constructor behaves like a plain SQLiteOpenHelper.
		if (this == sInstance) {
			db.acquireReference();
		}
		return db;
	}

	/**
	 * Synchronized so that concurrent first calls create one helper; the Context from the first
	 * call is the one kept and later ones are ignored.
	 */
	public static synchronized DBOpenHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBOpenHelper(context);

		}
		return sInstance;
	}

}
