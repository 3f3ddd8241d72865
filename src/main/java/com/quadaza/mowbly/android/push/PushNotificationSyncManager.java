/*
 * Moves push data between the local store and the server for every known account: it reports
 * received inbox messages, uploads pending outbox messages and fetches new notifications. The
 * three operations share one lock, so they never run at the same time on one instance. Each
 * account is handled on its own, so a network failure for one account is logged and the loop moves
 * on to the next. Nothing is retried within a call; unsent or unacknowledged rows simply remain
 * for the next call.
 */
package com.quadaza.mowbly.android.push;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.util.List;

public class PushNotificationSyncManager {

	protected static final String TAG = "PushNotificationSyncManager";
	protected static final Logger logger = Logger.getLogger(); 

	private Object lock = new Object();
	private PushNotificationManager manager;
	private PushNotificationDatabaseHelper dbHelper;

	public PushNotificationSyncManager(PushNotificationManager manager) {
		this.manager = manager;
		dbHelper = manager.getDatabaseHelper();
	}

	public void syncInboxMessages() {
		List<InboxMessage> messages;
		synchronized (lock) {
			ApiService apiService = EnterpriseMowbly.getApiService();

			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if (accounts == null || accounts.size() == 0) {
				return;
			}

			for (UserAccount user : accounts) {
				messages = dbHelper.getUnAcknowledgedInboxMessages(user.getUsername());
				if (messages == null || messages.size() == 0) {
					continue;
				}

				try {
					// Rows are marked device-acknowledged only after the server call returns, so a
					// failed send leaves them as received and they are reported again next time.
					apiService.sendAccountInboxMessagesAcknowledgement(user, messages);
					dbHelper.markInboxMessagesAsDeviceAcknowledged(messages);
				} catch (IOException e) {
					logger.warn(TAG, "Could not sync " + user + " inbox messages; Reason - " + e.getMessage());
				}
			}
		}
	}

	public void syncOutboxMessages() {
		List<OutboxMessage> messages;
		synchronized (lock) {
			ApiService apiService = EnterpriseMowbly.getApiService();

			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if (accounts == null || accounts.size() == 0) {
				return;
			}

			for (UserAccount user : accounts) {
				messages = dbHelper.getUnsyncedOutboxMessages(user.getUsername());
				if (messages == null || messages.size() == 0) {
					continue;
				}

				try {
					apiService.syncAccountOutboxMessages(user, messages);
					// Rows are deleted only after a successful upload; on IOException they keep
					// their pending status.
					dbHelper.deleteOutboxMessages(messages);
				} catch (IOException e) {
					logger.warn(TAG, "Could not sync outbox messages; Reason - " + e.getMessage());
				}
			}
		}
	}

	public void fetchInboxMessages() {
		List<InboxMessage> messages;
		synchronized (lock) {
			ApiService apiService = EnterpriseMowbly.getApiService();

			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if (accounts == null || accounts.size() == 0) {
				return;
			}

			for (UserAccount user : accounts) {
				try {
					messages = apiService.getAccountNotifications(user);
					if (messages == null || messages.size() == 0) {
						continue;
					}
					
					// Fetched messages go through the manager, so they are stored as received and
					// the listener is notified, as with pushed messages.
					manager.onReceive(messages);
					
				} catch (IOException e) {
					logger.warn(TAG, "Could not fetch inbox messages; Reason - " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Each step takes the lock separately, so other calls may run between steps. Inbox
	 * acknowledgement runs first to clear any backlog and runs again last, so messages fetched
	 * during this sync are acknowledged straight away.
	 */
	public void sync() {
		syncInboxMessages();
		syncOutboxMessages();
		fetchInboxMessages();
		syncInboxMessages();
	}

}
