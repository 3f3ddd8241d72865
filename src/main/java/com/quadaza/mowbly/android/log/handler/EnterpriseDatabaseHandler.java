/*
 * Stores enterprise log events in a database table that has username and space columns on top of
 * the base log fields. setDatabaseHelper installs a helper whose create statement defines those
 * columns, and getContentValues adds values under the same two keys, so both must change together.
 */
package com.quadaza.mowbly.android.log.handler;

import android.content.ContentValues;
import android.content.Context;

import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.LogEvent;

public class EnterpriseDatabaseHandler extends DatabaseHandler {

	/**
     * Initialize handler.
	 * @param context Application context to use.
	 */
	public EnterpriseDatabaseHandler(final Context context) {
		super(context);
	}

    @Override
    protected void setDatabaseHelper(Context context, String dbName) {
    	dbHelper = new EnterpriseLogDatabaseHelper(context, dbName, getDBVersion(context));
    }

	@Override
	protected ContentValues getContentValues(LogEvent le) {
		ContentValues cv = super.getContentValues(le);
		// Every LogEvent passed here must be an EnterpriseLogEvent; any other event type throws
		// ClassCastException before a row is built.
		EnterpriseLogEvent ele = (EnterpriseLogEvent) le;
		cv.put("username", ele.getUsername());
		cv.put("space", ele.getSpace());
		return cv;
	}

    protected static class EnterpriseLogDatabaseHelper extends LogDatabaseHelper {

        public EnterpriseLogDatabaseHelper(Context context, String name, int version) {
            super(context, name, version);
        }

        @Override
        protected String getCreateStatement(String tableName) {
            // The column names username and space must match the keys put in getContentValues, or
            // inserts will refer to columns this table lacks.
            return "CREATE TABLE "+tableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(255), username VARCHAR(255), space VARCHAR(50), level VARCHAR(50), tag TEXT, message LONGTEXT, timestamp LONGTEXT, pack VARCHAR(255))";         
        }
    }
}
