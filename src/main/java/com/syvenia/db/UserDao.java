/*
 * Keeps the userInfo table in step with User objects: getUser reads every row into a list, insert
 * and update write one user, and delete empties the table. Replacing the user takes delete then
 * insert, since inserting an id already stored fails, while editing the stored user takes update
 * on the same id.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the userInfo table, which holds the one signed-in user. Like FriendDao, each
 * method takes the database from the shared DBOpenHelper and closes it in finally; errors are
 * caught inside.
 */
public class UserDao {

	private DBOpenHelper helper;

	public UserDao(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	/**
	 * Every stored row, in table order; callers take the first as the profile. The list is
	 * empty, never null, when there is none or the query fails.
	 */
	public List<User> getUser() {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<User> users = new ArrayList<User>();
		try {
			database = helper.getWritableDatabase();
			cursor = database.rawQuery("select * from userInfo", null);
			while (cursor.moveToNext()) {
				User u = new User();
				u.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				u.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
				// getInt yields a primitive, so a User read here never has a null gender, unlike
				// one built with setGender(null).
				u.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
				u.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
				u.setCountry(cursor.getString(cursor.getColumnIndex("country")));
				u.setSpeak(cursor.getString(cursor.getColumnIndex("speak")));
				u.setLearn(cursor.getString(cursor.getColumnIndex("learn")));
				// Rows are added in cursor order, which, with no order by clause, is whatever
				// order the table returns.
				users.add(u);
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
		return users;
	}

	/**
	 * userId is the primary key, so inserting an id that is already stored fails inside the try
	 * and leaves the row as it was.
	 */
	public void insert(User u) {
		SQLiteDatabase database = null;
		try {
			database = helper.getWritableDatabase();
			// Column list and argument array share one order; changing one without the other
			// writes values into the wrong columns.
			database.execSQL("insert into userInfo " +
							"(userId," +
							"displayName," +
							"gender," +
							"describe," +
							"country," +
							"speak," +
							"learn)" +
							"VALUES(?,?,?,?,?,?,?)",
					new Object[]{
							u.getUserId(),
							u.getDisplayName(),
							u.getGender(),
							u.getDescribe(),
							u.getCountry(),
							u.getSpeak(),
							u.getLearn() });
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Rewrites the profile fields of the row with this user's id. Nothing is written when the id
	 * is not stored.
	 */
	public void update(User u) {
		SQLiteDatabase database = null;
		try {
			database = helper.getWritableDatabase();
			// userId is bound last because it fills the WHERE placeholder after the six SET
			// values; the id itself is never changed here.
			database.execSQL("update userInfo " +
							"SET displayName=?," +
							"gender=?," +
							"describe=?," +
							"country=?," +
							"speak=?," +
							"learn=? " +
							"WHERE userId = ? ",
					new Object[]{
							u.getDisplayName(),
							u.getGender(),
							u.getDescribe(),
							u.getCountry(),
							u.getSpeak(),
							u.getLearn(),
							u.getUserId() });
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Removes every row, so that the next insert is the only user.
	 */
	public void delete() {
		SQLiteDatabase database = null;
		try {
			database = helper.getWritableDatabase();
			// Runs without a WHERE clause and removes every stored profile; an already empty table
			// is no error.
			database.execSQL("delete from userInfo");
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
}
