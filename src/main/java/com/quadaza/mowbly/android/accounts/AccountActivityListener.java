/*
 * The callbacks a listener implements to hear account lifecycle changes: adding, updating and
 * deleting accounts, switching or clearing the active account, and clearing an account's data.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.android.event.EventListener;

/**
 * Hears the account changes a UserAccountManager makes.
 */
public interface AccountActivityListener extends EventListener {

	void onAccountAdded(UserAccount account);

	void onAccountUpdated(UserAccount account);

	void onAccountDeleted(UserAccount account, boolean isCurrentAccount);

	void onSetActiveAccount(UserAccount oldAccount, UserAccount newAccount);

	void onClearActiveAccount(UserAccount account);

	void onClearAccountData(UserAccount account);
}
