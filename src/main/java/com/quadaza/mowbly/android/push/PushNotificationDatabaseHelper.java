/*
 * Keeps push messages in a local SQLite database with two tables: inbox for messages received from
 * the server and outbox for messages waiting to be sent. Each row has a status column. Inbox rows
 * go from received to device-acknowledged, while outbox rows stay pending until they are deleted
 * after a send. Most methods open the database, do one operation and close it again, so callers
 * hold no connection between calls. Rows belong to an account through the username column, which
 * the read queries filter on and which account deletion uses to purge both tables.
 */
package com.quadaza.mowbly.android.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadaza.mowbly.android.accounts.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class PushNotificationDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "notifications.db";
	private static final int    DB_VERSION = 1;

	/**
	 * Inbox lifecycle codes stored in the status column. getInboxMessages hides user-acknowledged
	 * rows, and getUnAcknowledgedInboxMessages returns only received ones.
	 */
	private static final int STATUS_RECEIVED = 0;
	private static final int STATUS_DEVICE_ACKNOWLEDGED = 1;
	private static final int STATUS_USER_ACKNOWLEDGED = 2;

	/**
	 * Outbox status for rows not yet sent; sent rows are deleted rather than given a new status.
	 */
	private static final int STATUS_SYNC_PENDING = 0;


	private static final String INBOX_TABLE_NAME = "inbox";
	/**
	 * Column names of the inbox table. ID holds the server's message id, which is distinct from
	 * the local _ID row key inherited through BaseMessage.
	 */
	public static final class Inbox implements BaseMessage {
		public static final String ID					= "id";
		public static final String PACK_ID				= "packid";
	}

	private static final String OUTBOX_TABLE_NAME = "outbox";
	public static final class Outbox implements BaseMessage {
		public static final String PACK_NAME			= "packname";		// Pack name
		public static final String USERS				= "users";
		public static final String ROLES				= "roles";
	}

	/**
	 * Columns shared by both tables. Extending BaseColumns brings in _ID, the autoincrement key
	 * used as each message's local identifier.
	 */
	private static interface BaseMessage extends BaseColumns {
		public static final String ACTION				= "action";
		public static final String USERNAME				= "username";
		public static final String SPACE				= "space";
		public static final String DATA					= "data";
		public static final String TITLE				= "title";
		public static final String MESSAGE				= "message";
		public static final String STATUS				= "status";
	}


	public PushNotificationDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping the tables first lets onUpgrade reuse this method to rebuild the schema, which
		// discards all stored messages on any version change.
		db.execSQL("DROP TABLE IF EXISTS " + INBOX_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + OUTBOX_TABLE_NAME);

		StringBuilder createTableSql;

		createTableSql = new StringBuilder();
		createTableSql.append("CREATE TABLE ");
		createTableSql.append(INBOX_TABLE_NAME);
		createTableSql.append("(");
		createTableSql.append(BaseColumns._ID);
		createTableSql.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		createTableSql.append(Inbox.ID);
		// BIGINTEGER is not a standard SQLite type name, but because it contains "INT", SQLite
		// gives it integer affinity, so 64-bit ids round-trip through getLong.
		createTableSql.append(" BIGINTEGER, ");
		createTableSql.append(Inbox.ACTION);
		createTableSql.append(" INTEGER, ");
		createTableSql.append(Inbox.USERNAME);
		createTableSql.append(" VARCHAR(255), ");
		createTableSql.append(Inbox.SPACE);
		createTableSql.append(" INTEGER, ");
		createTableSql.append(Inbox.PACK_ID);
		createTableSql.append(" BIGINTEGER, ");
		createTableSql.append(Inbox.DATA);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Inbox.TITLE);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Inbox.MESSAGE);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Inbox.STATUS);
		createTableSql.append(" INTEGER");
		createTableSql.append(");");

		db.execSQL(createTableSql.toString());


		createTableSql = new StringBuilder();
		createTableSql.append("CREATE TABLE ");
		createTableSql.append(OUTBOX_TABLE_NAME);
		createTableSql.append("(");
		createTableSql.append(BaseColumns._ID);
		createTableSql.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		createTableSql.append(Outbox.ACTION);
		createTableSql.append(" INTEGER, ");
		createTableSql.append(Outbox.USERNAME);
		createTableSql.append(" VARCHAR(255), ");
		createTableSql.append(Outbox.SPACE);
		createTableSql.append(" INTEGER, ");
		createTableSql.append(Outbox.PACK_NAME);
		createTableSql.append(" VARCHAR(255), ");
		createTableSql.append(Outbox.DATA);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Outbox.TITLE);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Outbox.MESSAGE);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Outbox.USERS);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Outbox.ROLES);
		createTableSql.append(" TEXT, ");
		createTableSql.append(Outbox.STATUS);
		createTableSql.append(" INTEGER");
		createTableSql.append(");");
		db.execSQL(createTableSql.toString());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public void insert(InboxMessage message) {
		ContentValues values = new ContentValues();
		values.put(Inbox.ID, message.getId());
		values.put(Inbox.ACTION, message.getAction());
		values.put(Inbox.USERNAME, message.getAccountName());
		values.put(Inbox.SPACE, message.getSpace());
		values.put(Inbox.PACK_ID, message.getPackId());
		values.put(Inbox.DATA, message.getData());
		values.put(Inbox.TITLE, message.getTitle());
		values.put(Inbox.MESSAGE, message.getMessage());
		values.put(Inbox.STATUS, STATUS_RECEIVED);

		SQLiteDatabase db = getWritableDatabase();
		// MESSAGE is passed as the null-column hack so that an otherwise empty row could still be
		// inserted. The returned row id, or -1 if the insert fails, becomes the message's local
		// identifier, which later deletes and status updates use.
		long identifier = db.insert(INBOX_TABLE_NAME, BaseMessage.MESSAGE, values);
		message.setIdentifier(identifier);
		db.close();
	}

	/**
	 * Each message is inserted separately, opening and closing the database once per message, with
	 * no transaction around the batch.
	 */
	public void insert(List<InboxMessage> messageList) {
		for (InboxMessage message : messageList) {
			insert(message);
		}
	}

	public void insert(OutboxMessage message) {
		ContentValues values = new ContentValues();
		values.put(Outbox.ACTION, message.getAction());
		values.put(Outbox.USERNAME, message.getAccountName());
		values.put(Outbox.SPACE, message.getSpace());
		values.put(Outbox.PACK_NAME, message.getPackName());
		values.put(Outbox.DATA, message.getData());
		values.put(Outbox.TITLE, message.getTitle());
		values.put(Outbox.MESSAGE, message.getMessage());
		values.put(Outbox.USERS, message.getUsers());
		values.put(Outbox.ROLES, message.getRoles());
		values.put(Outbox.STATUS, STATUS_SYNC_PENDING);

		SQLiteDatabase db = getWritableDatabase();
		long identifier = db.insert(OUTBOX_TABLE_NAME, BaseMessage.MESSAGE, values);
		message.setIdentifier(identifier);
		db.close();
	}

	/**
	 * Matches on the server id column, not the local _ID, so callers pass ids as the server sent
	 * them. The array must not be empty, because join reads its first element.
	 */
	public void deleteInboxMessages(long[] messageIDs) {
		String where = Inbox.ID + " IN " + join(messageIDs);
		SQLiteDatabase db = getWritableDatabase();
		db.delete(INBOX_TABLE_NAME, where, null);
		db.close();
	}

	public void deleteOutboxMessages(List<OutboxMessage> messageList) {
		delete(OUTBOX_TABLE_NAME, messageList);
	}

	/**
	 * Deletes by the local identifiers assigned at insert. Inbox._ID is the shared BaseColumns
	 * key, so this works for either table name. An empty list reaches join as a zero-length array
	 * and throws.
	 */
	public void delete(String table, List<? extends PushMessage> messageList) {
		long[] messageIDs = new long[messageList.size()];
		int i = 0;
		for (PushMessage message : messageList) {
			messageIDs[i++] = message.getIdentifier();
		}

		String where = Inbox._ID + " IN " + join(messageIDs);
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, where, null);
		db.close();
	}

	/**
	 * Returns both received and device-acknowledged rows for the account. The account name is
	 * bound as a parameter, while the status constant is concatenated into the SQL.
	 */
	public List<InboxMessage> getInboxMessages(String account) {
		String selection = BaseMessage.USERNAME + " = ? AND " +
				BaseMessage.STATUS + " != " + STATUS_USER_ACKNOWLEDGED;

		String[] selectionArgs = new String[] { account };

		return queryInbox(selection, selectionArgs);
	}

	public List<InboxMessage> getUnAcknowledgedInboxMessages(String account) {
		String selection = BaseMessage.USERNAME + " = ? AND " +
				BaseMessage.STATUS + " = " + STATUS_RECEIVED;

		String[] selectionArgs = new String[] { account };

		return queryInbox(selection, selectionArgs);
	}

	/**
	 * Synchronized on this helper, as is getUnsyncedOutboxMessages, so two reads don't interleave
	 * opening and closing the shared database. moveToFirst returns false for an empty result,
	 * which yields an empty list rather than null.
	 */
	public synchronized List<InboxMessage> queryInbox(String selection, String[] selectionArgs) {
		List<InboxMessage> messages = new ArrayList<InboxMessage>();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(INBOX_TABLE_NAME, null, selection, 
				selectionArgs, null, null, null);

		boolean hasItem = cursor.moveToFirst();
		while (hasItem) {
			messages.add(getCursorAsInboxMessage(cursor));
			hasItem = cursor.moveToNext();
		}

		cursor.close();
		if (db.isOpen()) {
			db.close();
		}

		return messages;
	}

	public synchronized List<OutboxMessage> getUnsyncedOutboxMessages(String account) {
		String selection = BaseMessage.USERNAME + " = ? AND " +
				BaseMessage.STATUS + " = " + STATUS_SYNC_PENDING;
		String[] selectionArgs = new String[] { account };
		List<OutboxMessage> messages = new ArrayList<OutboxMessage>();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(OUTBOX_TABLE_NAME, null, selection, 
				selectionArgs, null, null, null);

		boolean hasItem = cursor.moveToFirst();
		while (hasItem) {
			messages.add(getCursorAsOutboxMessage(cursor));
			hasItem = cursor.moveToNext();
		}

		cursor.close();
		if (db.isOpen()) {
			db.close();
		}

		return messages;
	}

	/**
	 * Sets the status to device-acknowledged, matched by local _ID, for every listed message; the
	 * list must be non-empty because of join.
	 */
	public void markInboxMessagesAsDeviceAcknowledged(List<InboxMessage> messageList) {
		long[] messageIDs = new long[messageList.size()];
		int i = 0;
		for (PushMessage message : messageList) {
			messageIDs[i++] = message.getIdentifier();
		}

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Inbox.STATUS, STATUS_DEVICE_ACKNOWLEDGED);
		String where = Inbox._ID + " IN " + join(messageIDs);
		db.update(INBOX_TABLE_NAME, values, where, null);
	}



	/**
	 * Builds an SQL IN list from the values: {3, 7, 9} becomes "(3,7,9)" and {5} becomes "(5)". A
	 * zero-length array throws ArrayIndexOutOfBoundsException at values[0].
	 */
	public static String join(long[] values) {
		String listStr = "(";
		listStr += values[0];

		int size = values.length;
		for (int i=1;i<size;i++) {
			listStr += ",";
			listStr += String.valueOf(values[i]);
		}

		listStr += ")";
		return listStr;
	}


	private static InboxMessage getCursorAsInboxMessage(Cursor cursor) {
		InboxMessage message = new InboxMessage();
		populatePushMessageFromCursor(message, cursor);
		message.setId(cursor.getLong(cursor.getColumnIndex(Inbox.ID)));
		message.setPackId(cursor.getLong(cursor.getColumnIndex(Inbox.PACK_ID)));
		return message;		
	}

	private static OutboxMessage getCursorAsOutboxMessage(Cursor cursor) {
		OutboxMessage message = new OutboxMessage();
		populatePushMessageFromCursor(message, cursor);
		message.setPackName(cursor.getString(cursor.getColumnIndex(Outbox.PACK_NAME)));
		message.setUsers(cursor.getString(cursor.getColumnIndex(Outbox.USERS)));
		message.setRoles(cursor.getString(cursor.getColumnIndex(Outbox.ROLES)));
		return message;
	}

	/**
	 * Reads the columns common to both tables. The Inbox constants serve outbox cursors too,
	 * because they are the same strings inherited from BaseMessage.
	 */
	private static void populatePushMessageFromCursor(PushMessage pm, Cursor cursor) {
		long identifier = cursor.getLong(cursor.getColumnIndex(Inbox._ID));
		int action = cursor.getInt(cursor.getColumnIndex(Inbox.ACTION));
		String accountName = cursor.getString(cursor.getColumnIndex(Inbox.USERNAME));
		int space = cursor.getInt(cursor.getColumnIndex(Inbox.SPACE));
		String data = cursor.getString(cursor.getColumnIndex(Inbox.DATA));
		String title = cursor.getString(cursor.getColumnIndex(Inbox.TITLE));
		String message = cursor.getString(cursor.getColumnIndex(Inbox.MESSAGE));

		pm.setIdentifier(identifier);
		pm.setAction(action);
		pm.setAccountName(accountName);
		pm.setSpace(space);
		pm.setData(data);
		pm.setTitle(title);
		pm.setMessage(message);
	}

	/**
	 * Removes every inbox and outbox row stored under the account's username, whatever its status.
	 */
	public synchronized void onAccountDeleted(UserAccount ua) {
		String username = ua.getUsername();
		SQLiteDatabase db = getWritableDatabase();
		db.delete(INBOX_TABLE_NAME, BaseMessage.USERNAME + " = ?", new String[] {username});
		db.delete(OUTBOX_TABLE_NAME, BaseMessage.USERNAME + " = ?", new String[] {username});
		db.close();		
	}
	
}
