/*
 * Front end for push notifications. Incoming messages are stored through the database helper and
 * then passed to an optional listener, outgoing ones are stored and immediately handed to the sync
 * manager, and the sync manager carries all server traffic. On construction it registers itself
 * with the user account manager, so deleting an account purges that account's stored messages; the
 * other account events do nothing.
 */
package com.quadaza.mowbly.android.push;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.log.Logger;

import java.util.List;

public class PushNotificationManager implements AccountActivityListener {

	protected static final String TAG = "PushNotificationManager";
	protected static final Logger logger = Logger.getLogger(); 
	
	private PushNotificationDatabaseHelper dbHelper;
	private PushNotificationSyncManager syncManager;
	private PushNotificationListener listener;
	
	/**
	 * Order matters here: dbHelper must exist before the sync manager is built, because its
	 * constructor reads it back through getDatabaseHelper.
	 */
	public PushNotificationManager(Context context) {
		dbHelper = new PushNotificationDatabaseHelper(context);
		syncManager = new PushNotificationSyncManager(this);
		EnterpriseMowbly.getUserAccountManager().attachListener(this);
	}
	
	public PushNotificationDatabaseHelper getDatabaseHelper() {
		return dbHelper;
	}
	
	public void setPushNotificationListener(PushNotificationListener listener) {
		this.listener = listener;
	}

	/**
	 * The message is stored before the listener runs, so the listener sees it with its local
	 * identifier already set.
	 */
	public void onReceive(InboxMessage message) {
		dbHelper.insert(message);
		if (listener != null) {
			listener.onReceive(message);
		}
	}

	public void onReceive(List<InboxMessage> inboxMessageList) {
		for (InboxMessage message : inboxMessageList) {
			onReceive(message);
		}
	}

	public List<InboxMessage> getInboxMessages(String accountName) {
		return dbHelper.getInboxMessages(accountName);
	}

	/**
	 * The sync runs on the calling thread and sends every account's pending outbox rows, not only
	 * this message. Failures are logged, and those rows stay pending for the next sync.
	 */
	public void push(OutboxMessage message) {
		dbHelper.insert(message);
		syncManager.syncOutboxMessages();
	}

	public void acknowledgeInboxMessages(long[] inboxMessageIDs) {
		// Reports any still-received inbox messages to the server, then deletes by server id.
		syncManager.syncInboxMessages();
		dbHelper.deleteInboxMessages(inboxMessageIDs);
	}

	public void sync() {
		syncManager.sync();
	}

	@Override
	public void onAccountAdded(UserAccount userAccount) {
	}

	@Override
	public void onAccountUpdated(UserAccount userAccount) {
	}

	@Override
	public void onAccountDeleted(UserAccount userAccount,
			boolean activeAccountDeleted) {
		dbHelper.onAccountDeleted(userAccount);
	}

	@Override
	public void onClearAccountData(UserAccount userAccount) {
	}

	@Override
	public void onSetActiveAccount(UserAccount oldAccount,
			UserAccount newAccount) {
	}

	@Override
	public void onClearActiveAccount(UserAccount lastActiveAccount) {		
	}
}
