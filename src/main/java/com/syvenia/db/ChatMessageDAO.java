/*
 * Maps ChatMessage objects to chatmessage rows and back: SaveMessage binds all ten fields,
 * getMessageById rebuilds whole messages for a chat window and getMsgType reads one column of the
 * latest row. Each call opens and closes its own connection, so calls can come in any order and no
 * cursor outlives a method.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the chatmessage table. Rows are ordered by keyid, the order they were saved
 * in. Like FriendDao, each method takes the database from the shared DBOpenHelper and closes it
 * in finally; errors are caught inside.
 */
public class ChatMessageDAO {

	/**
	 * Obtained from the shared instance, so every DAO built from any Context works on the same
	 * helper.
	 */
	private DBOpenHelper helper;

	public ChatMessageDAO(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	public void SaveMessage(ChatMessage msg) {
		SQLiteDatabase database = null;
		try {
			database = helper.getWritableDatabase();
			// The column list and the argument array must stay in the same order; keyid is not
			// bound here, and the reads sort on it. A failed insert saves nothing and returns
			// normally.
			database.execSQL("insert into chatmessage " +
							"(msgID," +
							"friendUserID," +
							"msgInOrOut," +
							"type," +
							"textContent," +
							"largeImage," +
							"largeImageFileName," +
							"smallImage," +
							"smallImageFileName," +
							"voiceFileName)" +
							"VALUES(?,?,?,?,?,?,?,?,?,?)",
					new Object[]{
							msg.getMsgID(),
							msg.getFriendUserID(),
							msg.getMsgInOrOut(),
							msg.getType(),
							msg.getTextContent(),
							msg.getLargeImage(),
							msg.getLargeImageFileName(),
							msg.getSmallImage(),
							msg.getSmallImageFileName(),
							msg.getVoiceFileName() });
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * The newest count messages with this friend, oldest first, as the chat shows them. The list
	 * is empty, never null, when there is none or the query fails.
	 */
	public List<ChatMessage> getMessageById(String friendUserID, int count) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		try {
			// Both query parameters are bound as strings, so count travels as text into the limit.
			database = helper.getWritableDatabase();
			cursor = database.rawQuery("select * from chatmessage WHERE friendUserID = ? order by keyid desc limit ?",
					new String[]{friendUserID, String.valueOf(count)});
			// With count 20 and 35 rows for this friend, the query returns the 20 highest keyids,
			// newest first; a count of 0 yields an empty list.
			while (cursor.moveToNext()) {
				ChatMessage msg = new ChatMessage();
				// Columns are looked up by name, so their position in the table does not matter.
				msg.setMsgID(cursor.getString(cursor.getColumnIndex("msgID")));
				msg.setFriendUserID(cursor.getString(cursor.getColumnIndex("friendUserID")));
				msg.setMsgInOrOut(cursor.getInt(cursor.getColumnIndex("msgInOrOut")));
				msg.setType(cursor.getInt(cursor.getColumnIndex("type")));
				msg.setTextContent(cursor.getString(cursor.getColumnIndex("textContent")));
				msg.setLargeImage(cursor.getString(cursor.getColumnIndex("largeImage")));
				msg.setLargeImageFileName(cursor.getString(cursor.getColumnIndex("largeImageFileName")));
				msg.setSmallImage(cursor.getString(cursor.getColumnIndex("smallImage")));
				msg.setSmallImageFileName(cursor.getString(cursor.getColumnIndex("smallImageFileName")));
				msg.setVoiceFileName(cursor.getString(cursor.getColumnIndex("voiceFileName")));
				// Read newest first; each goes in front, so the list ends oldest first.
				messages.add(0, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return messages;
	}

	/**
	 * The type of the newest message with this friend, or -1 when there is none.
	 */
	public int getMsgType(String friendUserID) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Stays -1 both when the friend has no messages and when the query fails, so callers
		// cannot tell those two apart.
		int type = -1;
		try {
			database = helper.getWritableDatabase();
			cursor = database.rawQuery("select type from chatmessage WHERE friendUserID = ? order by keyid desc limit 1",
					new String[]{friendUserID});
			if (cursor.moveToNext()) {
				type = cursor.getInt(cursor.getColumnIndex("type"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return type;
	}
}
