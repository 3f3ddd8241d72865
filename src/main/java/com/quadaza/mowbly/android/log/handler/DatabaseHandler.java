/*
 * Log handler that writes each LogEvent as one row of the "logs" table in its own SQLite file. The
 * helper opens the database on the first publish and creates the table then. Subclasses can change
 * the file name, version, column values or create statement through the protected hooks; a higher
 * version drops all stored logs. publish is synchronized, so events from several threads are
 * inserted one at a time.
 */
package com.quadaza.mowbly.android.log.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.handler.Handler;

/**
 * Log handler that inserts each event as a row of the "logs" table.
 */
public class DatabaseHandler implements Handler {

	public static final String DB_NAME = "mowbly_logs.db";
	public static final String TABLE_NAME = "logs";

	protected LogDatabaseHelper dbHelper;

	public DatabaseHandler(Context context) {
		setDatabaseHelper(context, DB_NAME);
	}

	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are
	 * initialised.
	 */
	protected void setDatabaseHelper(Context context, String dbName) {
		dbHelper = new LogDatabaseHelper(context, dbName, getDBVersion(context));
	}

	/**
	 * Fixed at 1 here. A subclass that returns a higher number triggers onUpgrade, which drops the
	 * table.
	 */
	protected int getDBVersion(Context context) {
		return 1;
	}

	/**
	 * Keys match the columns of LogDatabaseHelper.getCreateStatement.
	 */
	protected ContentValues getContentValues(LogEvent le) {
		ContentValues cv = new ContentValues();
		cv.put("type", le.getType());
		// Level is stored as its String.valueOf text, matching the VARCHAR level column.
		cv.put("level", String.valueOf(le.getLevel()));
		cv.put("tag", le.getTag());
		cv.put("message", le.getMessage());
		cv.put("timestamp", le.getTimestamp());
		cv.put("pack", le.getPack());
		return cv;
	}

	@Override
	public synchronized void publish(LogEvent logEvent) {
		// getWritableDatabase reuses the database opened by the first call.
		dbHelper.getWritableDatabase().insert(TABLE_NAME, null, getContentValues(logEvent));
	}

	protected static class LogDatabaseHelper extends SQLiteOpenHelper {

		public LogDatabaseHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		/**
		 * Protected so a subclass can add columns; getContentValues must then supply matching
		 * keys.
		 */
		protected String getCreateStatement(String tableName) {
			return "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(255), level VARCHAR(50), tag TEXT, message LONGTEXT, timestamp LONGTEXT, pack VARCHAR(255))";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getCreateStatement(TABLE_NAME));
		}

		/**
		 * Logs are not migrated: the table is dropped and created again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
