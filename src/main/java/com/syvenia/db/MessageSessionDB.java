/*
 * Reads and writes rows of the messageSession table through a DBOpenHelper shared by all
 * instances. Each method opens the database, runs one SQL statement with bound arguments, and
 * closes the cursor and the database in finally, so no connection is kept between calls. Updates
 * and deletes match rows by friendUserId, while listing orders by sessionId. Most errors are
 * swallowed, so callers get an empty, partial or null result instead of an exception.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageSessionDB {
	private DBOpenHelper helper;

	public MessageSessionDB(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	/**
	 * Returns sessions in descending sessionId order, mapping each cursor row by column name. If
	 * opening the database throws, list is still null and null is returned. If a later row fails,
	 * the rows read so far are returned.
	 */
	public List<MessageSession> allSessionsOrderById() {
		List<MessageSession> list = null;
		SQLiteDatabase db = null;
		Cursor c = null;

		String sqlString = "select sessionId, friendUserId, friendDisplayName, latestMsgBody from messageSession order by sessionId desc";

		try {
			db = helper.getWritableDatabase();
			list = new ArrayList<MessageSession>();
			c = db.rawQuery(sqlString, null);
			while (c.moveToNext()) {
				MessageSession aSession = new MessageSession();
				aSession.setSessionId(c.getString(c.getColumnIndex("sessionId")));
				aSession.setFriendUserId(c.getString(c.getColumnIndex("friendUserId")));
				aSession.setFriendDisplayName(c.getString(c.getColumnIndex("friendDisplayName")));
				aSession.setLatestMsgBody(c.getString(c.getColumnIndex("latestMsgBody")));
				list.add(aSession);
			}
		} catch (Exception e) {
			// return whatever was read before the failure
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;

	}

	/**
	 * Runs the same query but inserts each row at index 0, so the result is the reverse of the
	 * query order: rows read as 3, 2, 1 give [1, 2, 3]. The list is created after rawQuery here,
	 * so a failing query also returns null.
	 */
	public List<MessageSession> allSessionsOrderById1() {
		List<MessageSession> list = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		String SessionId;
		String FriendUserId;
		String FriendDisplayName;
		String LatestMsgBody;
		String sqlString1 = "select sessionId, friendUserId, friendDisplayName, latestMsgBody from messageSession order by sessionId desc";

		try {
			db = helper.getWritableDatabase();
			c = db.rawQuery(sqlString1, null);
			list = new ArrayList<MessageSession>();
			while (c.moveToNext()) {
				SessionId = c.getString(c.getColumnIndex("sessionId"));
				FriendUserId = c.getString(c.getColumnIndex("friendUserId"));
				FriendDisplayName = c.getString(c.getColumnIndex("friendDisplayName"));
				LatestMsgBody = c.getString(c.getColumnIndex("latestMsgBody"));
				MessageSession aSession = new MessageSession(SessionId, FriendUserId, FriendDisplayName,
						LatestMsgBody);
				list.add(0,aSession);
			}
		} catch (Exception e) {
			// return whatever was read before the failure
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Inserts one row with the four values bound in column order. Any exception in the try block,
	 * including one from the logging calls, is swallowed and the row is not written.
	 */
	public void insetAMessageSession(MessageSession aSession) {

		SQLiteDatabase db = null;

		String sqlString = "insert into messageSession (sessionId, friendUserId, friendDisplayName, latestMsgBody) values(?,?,?,?)";

		try {
			db = helper.getWritableDatabase();
			String frienduserid;
			String sessionId;
			String latestMsgBody;
			String friendDisplayName;
			frienduserid = aSession.getFriendUserId();
			sessionId = aSession.getSessionId();
			latestMsgBody = aSession.getLatestMsgBody();
			friendDisplayName = aSession.getFriendDisplayName();
			Log.v("frienduserid",frienduserid);
			Log.v("sessionId",sessionId);
			// String.valueOf only affects the log text, turning null into "null"; execSQL still
			// receives the original values.
			Log.v("latestMsgBody",String.valueOf(latestMsgBody));
			Log.v("friendDisplayName",String.valueOf(friendDisplayName));
			db.execSQL(sqlString, new Object[] { sessionId, frienduserid, friendDisplayName, latestMsgBody });

		} catch (Exception e) {
			// insert failures are ignored
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * The array goes to rawQuery as selection arguments, so it must hold exactly one value for the
	 * single placeholder. Returns 0 when at least one row matches and 1 when none does; a failed
	 * query leaves the initial 0.
	 */
	public int getSessionByid(String friendUserId[]) {
		SQLiteDatabase db = null;
		Cursor c = null;
		String sqlString = "select sessionId, friendUserId, friendDisplayName, latestMsgBody from messageSession where friendUserId=?";
		int hasResult = 0;

		try {
			db = helper.getWritableDatabase();
			c = db.rawQuery(sqlString, friendUserId);

			if (c.moveToNext()) {
				hasResult = 0;
			} else
				hasResult = 1;
		} catch (Exception e) {
			// query failures keep the current result
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return hasResult;

	}

	/**
	 * Rewrites latestMsgBody and sessionId on every row with a matching friendUserId. Only
	 * SQLException is caught, so other runtime exceptions, such as one from a null msgSession,
	 * reach the caller after the database is closed.
	 */
	public void update(MessageSession msgSession) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			String frienduserid = msgSession.getFriendUserId();
			String sessionId = msgSession.getSessionId();
			String latestMsgBody = msgSession.getLatestMsgBody();
			db.execSQL("update messageSession set latestMsgBody = ? ,sessionId = ? where friendUserId = ?",
					new Object[] { latestMsgBody, sessionId, frienduserid });

		} catch (SQLException s) {
			s.printStackTrace();
			Log.v("\u00f7\u00a5\u2013\u2013\u220f\u00b8\u2013\u00ac\u00a0\u02dd\u00e6\u203a\u00f8\u201a\u00a0\u00df\u221e\u2039", s.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	public void updateChatDisplayname(MessageSession msgSession) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();

			db.execSQL("update messageSession set  friendDisplayName= ? where friendUserId = ?",
					new Object[] { msgSession.getFriendDisplayName(), msgSession.getFriendUserId() });

		} catch (Exception e) {
			// update failures are ignored
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * A friendUserId with no rows deletes nothing and raises nothing.
	 */
	public void deleteFriend(String friendUserId) {
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();

			db.execSQL("delete from messageSession where friendUserId = ?", new Object[] { friendUserId });

		} catch (Exception e) {
			// delete failures are ignored
		} finally {
			
			if (db != null) {
				db.close();
			}
		}

	}
}
