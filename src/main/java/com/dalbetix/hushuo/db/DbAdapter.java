/*
 * Stores messages in a local SQLite table with receiver, sender, text, audio URL and an integer
 * publish time, and reads them back as cursors. open must run before any insert or query, because
 * it creates the helper and the writable database that the other methods use. close releases the
 * database through the helper.
 */
package com.dalbetix.hushuo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	/**
	 * Column names are public so callers can look up cursor columns by name.
	 */
	public static final String KEY_ID="_id";
	public static final String TO="m_to";
	public static final String FROM="m_from";
	public static final String MESSAGE_CONTENT="m_content";
	public static final String MESSAGE_AUDIO_URL="m_audio_url";
	public static final String MESSAGE_PUBLISH_TIME="m_publishtime";
	
	private static final String DATABASE_NAME ="dbhushuo";
	private static final String TABLE_MESSAGES ="tb_messages";
	private static final int DATABASE_VERSION =1;
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Only the to and from columns are NOT NULL; a null in either makes the insert fail.
	 */
	private static final String DATABASE_CREATE=
			 "create table " + TABLE_MESSAGES + " ( " + KEY_ID
			 + " integer primary key autoincrement, "
			 + TO + " text not null, "
			 + FROM + " text not null, "
			 + MESSAGE_CONTENT + " text, "
			 + MESSAGE_AUDIO_URL + " text, "
			 + MESSAGE_PUBLISH_TIME +" int);";
			 
	public DbAdapter(Context ctx){
		mCtx=ctx;
	}
	
	public DbAdapter open() throws SQLException{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;		
	}
	
	public void close(){
		mDbHelper.close();
	}
	
	
	public long createMessage(String to, String from, int publishTime, String messageContent, String audio_url){
		ContentValues initialValues = new ContentValues();
		initialValues.put(FROM, from);
		initialValues.put(TO, to);
		initialValues.put(MESSAGE_CONTENT, messageContent);
		initialValues.put(MESSAGE_AUDIO_URL, audio_url);
		initialValues.put(MESSAGE_PUBLISH_TIME, publishTime);
		// Returns the new row id, or -1 when the insert fails.
		return mDb.insert(TABLE_MESSAGES, null, initialValues);
	}
	
	/**
	 * Returns every row without the id column; the cursor is left before the first row.
	 */
	public Cursor getAllNotes(){
		return mDb.query(TABLE_MESSAGES,new String[]{FROM,TO,MESSAGE_CONTENT,MESSAGE_AUDIO_URL,MESSAGE_PUBLISH_TIME},null,null,null,null,null);				
	}

	public Cursor getMyMessages(String to) {
		Cursor mCursor = mDb.query(TABLE_MESSAGES,new String[]{KEY_ID,FROM,TO,MESSAGE_CONTENT,MESSAGE_AUDIO_URL,MESSAGE_PUBLISH_TIME},				
				null,null,null,null,null);
		
		 // Moved to the first row so callers can read it directly; on an empty table moveToFirst
		 // returns false and the cursor has no current row.
		 if (mCursor != null) {
			 //移动游标到初始位置
		        mCursor.moveToFirst();
		    }
		    return mCursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context){
			super(context,DATABASE_NAME,null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version bump drops the table with all stored messages, then recreates it empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
			onCreate(db);
		}
		
	}
	
	
	
}
