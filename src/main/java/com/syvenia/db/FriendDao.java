/*
 * Reads and writes rows of the friend table through the shared DBOpenHelper, converting between
 * rows and Friend objects. Each method asks the helper for a writable database, runs one
 * statement, and closes that database in a finally block, which releases the extra reference the
 * helper took. Every exception is caught: a failed write leaves the table as it was, and a read
 * returns the list filled so far. Rows read back always get distance 0.0 and an empty
 * locationLastUploadTime.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FriendDao {

	/**
	 * The shared singleton, so every FriendDao, whatever Context it is given, uses the helper made
	 * from the first Context passed to getInstance.
	 */
	private DBOpenHelper helper;

	public FriendDao(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	public void insertFriend(Friend aFriend){
		SQLiteDatabase database = null ;
		try{
			database = helper.getWritableDatabase() ;
			// A plain INSERT: a friendUserId already present breaks the primary key, the exception
			// is swallowed and the existing row stays unchanged, so known ids go through
			// updateFriend instead. Null getter values are bound as SQL NULL.
			database.execSQL("insert into friend " +
							"(friendUserId," +
							"friendUserType," +
							"friendDisplayName," +
							"headImage," +
							"gender," +
							"age," +
							"describe," +
							"country," +
							"speak," +
							"learn)" +
							"VALUES(?,?,?,?,?,?,?,?,?,?)",
					new Object[]{
							aFriend.getFriendUserId(),
							aFriend.getFriendType(),
							aFriend.getFriendDisplayName(),
							aFriend.getHeadImage(),
							aFriend.getGender(),
							aFriend.getAge(),
							aFriend.getDescribe(),
							aFriend.getCountry(),
							aFriend.getSpeak(),
							aFriend.getLearn() });
		}catch (Exception e){
		}finally{
			if (database != null) {
				database.close();
			}
		}
	}

	public List<Friend> getFriendByID( String friendID){
		SQLiteDatabase database = null ;
		List<Friend> friends = null ;
		Cursor cursor = null ;
		try{
			friends = new ArrayList<Friend>() ;
			database = helper.getWritableDatabase() ;
			// friendUserId is the primary key, so the list holds zero or one Friend; the id in
			// each result is the argument itself, not read from the row.
			cursor = database.rawQuery("select * from friend WHERE friendUserId = ? ", new String[]{friendID});
			while (cursor.moveToNext()) {
				Integer friendUserType = cursor.getInt(cursor.getColumnIndex("friendUserType"));
				String friendDisplayName = cursor.getString(cursor.getColumnIndex("friendDisplayName"));
				String headImage = cursor.getString(cursor.getColumnIndex("headImage"));
				// getInt returns 0 for a NULL column in SQLite cursors, so a friend stored without
				// gender, age or type reads back with 0 there.
				Integer gender = cursor.getInt(cursor.getColumnIndex("gender"));
				Integer age = cursor.getInt(cursor.getColumnIndex("age"));
				String describe = cursor.getString(cursor.getColumnIndex("describe"));
				String country = cursor.getString(cursor.getColumnIndex("country"));
				String speak = cursor.getString(cursor.getColumnIndex("speak"));
				String learn = cursor.getString(cursor.getColumnIndex("learn"));

				Friend f = new Friend(friendID, friendUserType, friendDisplayName, headImage, gender, age,
						describe, country, speak, learn, 0.0, "");
				friends.add(f);
			}
		}catch(Exception e){
			// Unlike the other methods this one logs the failure; the list filled so far is still
			// returned.
			e.printStackTrace() ;
		}finally{
			if( cursor != null){
				cursor.close() ;
			}
			if( database != null ){
				database.close() ;
			}
		}
		return friends ;

	}

	public List<Friend> getFriendByType( Integer type){

		SQLiteDatabase database = null ;
		Cursor cursor = null ;
		List<Friend> friends = null ;
		try{
			friends = new ArrayList<Friend>() ;
			database = helper.getWritableDatabase() ;
			// The type is bound as a string; SQLite applies the column's integer affinity, so "1"
			// matches type 1, while a null argument becomes "null" and matches no row.
			cursor = database.rawQuery("select * from friend WHERE friendUserType = ?", new String[]{""+type});
			while(cursor.moveToNext()){
				String friendUserId = cursor.getString(cursor.getColumnIndex("friendUserId"));
				Integer friendUserType = cursor.getInt(cursor.getColumnIndex("friendUserType"));
				String friendDisplayName = cursor.getString(cursor.getColumnIndex("friendDisplayName"));
				String headImage = cursor.getString(cursor.getColumnIndex("headImage"));
				Integer gender = cursor.getInt(cursor.getColumnIndex("gender"));
				Integer age = cursor.getInt(cursor.getColumnIndex("age"));
				String describe = cursor.getString(cursor.getColumnIndex("describe"));
				String country = cursor.getString(cursor.getColumnIndex("country"));
				String speak = cursor.getString(cursor.getColumnIndex("speak"));
				String learn = cursor.getString(cursor.getColumnIndex("learn"));

				Friend f = new Friend(friendUserId, friendUserType, friendDisplayName, headImage, gender, age,
						describe, country, speak, learn, 0.0, "");
				friends.add(f);
			}
		}catch ( Exception e){
		}finally{
			if( cursor != null){
				cursor.close() ;
			}
			if( database != null ){
				database.close() ;
			}
		}
		return friends ;

	}

	public List<Friend> getAllFriend(){
		SQLiteDatabase database = null ;
		Cursor cursor = null ;
		List<Friend> friends = null ;
		try{
			friends = new ArrayList<Friend>() ;
			database = helper.getWritableDatabase() ;
			// Types 0 and 1 pass and 2 is left out; a row whose friendUserType is NULL also fails
			// the comparison and is skipped.
			cursor = database.rawQuery("select *from friend WHERE friendUserType < 2 ", null);
			while(cursor.moveToNext()){
				String friendUserId = cursor.getString(cursor.getColumnIndex("friendUserId"));
				Integer friendUserType = cursor.getInt(cursor.getColumnIndex("friendUserType"));
				String friendDisplayName = cursor.getString(cursor.getColumnIndex("friendDisplayName"));
				String headImage = cursor.getString(cursor.getColumnIndex("headImage"));
				Integer gender = cursor.getInt(cursor.getColumnIndex("gender"));
				Integer age = cursor.getInt(cursor.getColumnIndex("age"));
				String describe = cursor.getString(cursor.getColumnIndex("describe"));
				String country = cursor.getString(cursor.getColumnIndex("country"));
				String speak = cursor.getString(cursor.getColumnIndex("speak"));
				String learn = cursor.getString(cursor.getColumnIndex("learn"));

				Friend f = new Friend(friendUserId, friendUserType, friendDisplayName, headImage, gender, age,
						describe, country, speak, learn, 0.0, "");
				friends.add(f);
			}
		}catch ( Exception e){
		}finally{
			if( cursor != null){
				cursor.close() ;
			}
			if( database != null ){
				database.close() ;
			}
		}
		return friends ;
	}

	public void deleteFriend( String friendID ){
		SQLiteDatabase database = null;
		try{
			database = helper.getWritableDatabase();
			// Deleting an id that is not stored changes nothing and raises no error.
			database.execSQL("delete from friend WHERE friendUserId = ? ", new String[] { friendID });
		} catch (Exception e) {
		}finally{
			if( database != null){
				database.close() ;
			}
		}
	}

	public void updateFriend( Friend aFriend ){
		SQLiteDatabase database = null ;
		try{
			database = helper.getWritableDatabase();
			// Rewrites only an existing row, setting friendUserId to the same value it matched on;
			// if no row has that id nothing is inserted.
			database.execSQL("update friend " +
							"SET friendUserId=?," +
							"friendUserType=?, " +
							"friendDisplayName=?, " +
							"headImage=?, " +
							"gender=?, " +
							"age=? ," +
							"describe = ?," +
							"country= ?," +
							"speak=?," +
							"learn=? " +
							"WHERE friendUserId = ? ",
					new Object[]{
							aFriend.getFriendUserId(),
							aFriend.getFriendType(),
							aFriend.getFriendDisplayName(),
							aFriend.getHeadImage(),
							aFriend.getGender(),
							aFriend.getAge(),
							aFriend.getDescribe(),
							aFriend.getCountry(),
							aFriend.getSpeak(),
							aFriend.getLearn(),
							aFriend.getFriendUserId() });
		}catch (Exception e){

		}finally{
			if( database != null ){
				database.close() ;
			}
		}

	}

	// 更新好友资料（不含类型和头像）
	public void updateChatView(Friend aFriend ){
		SQLiteDatabase database = null ;
		try{
			database = helper.getWritableDatabase();
			// Besides friendUserType and headImage, age is also left untouched; only display name,
			// gender, describe, country, speak and learn are rewritten.
			database.execSQL("update friend "
					+ "SET "
					+ "friendDisplayName=?,"
					+ "gender=?,"
					+ "describe=?,"
					+ "country=?,"
					+ "speak=?,"
					+ "learn=? "
					+ "WHERE friendUserId = ? ",
					new Object[]{
							aFriend.getFriendDisplayName(),
							aFriend.getGender(),
							aFriend.getDescribe(),
							aFriend.getCountry(),
							aFriend.getSpeak(),
							aFriend.getLearn(),
							aFriend.getFriendUserId() });
		}catch (Exception e){

		}finally{
			if( database != null ){
				database.close() ;
			}
		}

	}

	//模糊查询
	public List<Friend> getFriendByLike( String keyword){

		SQLiteDatabase database = null ;
		Cursor cursor = null ;
		List<Friend> friends = null ;
		try{
			friends = new ArrayList<Friend>() ;
			database = helper.getWritableDatabase() ;
			// The keyword is wrapped as %keyword% and tried against both display name and id among
			// rows with type below 2; e.g. "an" or "AN" both match "Dana", since SQLite's LIKE
			// ignores ASCII case. An empty keyword becomes "%%" and returns every such row, and
			// any % or _ in the keyword act as wildcards.
			cursor = database.rawQuery("select * from friend WHERE friendUserType < 2 and (friendDisplayName  LIKE ? or friendUserId LIKE ?)  ", new String[]{"%"+keyword+"%", "%"+keyword+"%"});
			while(cursor.moveToNext()){
				String friendUserId = cursor.getString(cursor.getColumnIndex("friendUserId"));
				Integer friendUserType = cursor.getInt(cursor.getColumnIndex("friendUserType"));
				String friendDisplayName = cursor.getString(cursor.getColumnIndex("friendDisplayName"));
				String headImage = cursor.getString(cursor.getColumnIndex("headImage"));
				Integer gender = cursor.getInt(cursor.getColumnIndex("gender"));
				Integer age = cursor.getInt(cursor.getColumnIndex("age"));
				String describe = cursor.getString(cursor.getColumnIndex("describe"));
				String country = cursor.getString(cursor.getColumnIndex("country"));
				String speak = cursor.getString(cursor.getColumnIndex("speak"));
				String learn = cursor.getString(cursor.getColumnIndex("learn"));

				Friend f = new Friend(friendUserId, friendUserType, friendDisplayName, headImage, gender, age,
						describe, country, speak, learn, 0.0, "");
				friends.add(f);
			}
		}catch ( Exception e){
		}finally{
			if( cursor != null){
				cursor.close() ;
			}
			if( database != null ){
				database.close() ;
			}
		}
		return friends ;

	}

}
