/*
 * Declares the account store. It pairs each app-level UserAccount with a native
 * android.accounts.Account, tracks which account is active and notifies attached listeners of
 * changes. Native-side calls take callbacks and return AccountManagerFutures, while deleting an
 * account and clearing its data report back through an AsyncResultExecutor.
 */
package com.quadaza.mowbly.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.quadaza.mowbly.android.event.EventListenerAttachableInterface;
import com.quadaza.mowbly.android.feature.AsyncResultExecutor;
import com.quadaza.mowbly.pack.PackException;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The user accounts of the application, kept as native Android accounts. Attached
 * AccountActivityListeners hear of every change.
 */
public interface UserAccountManager extends EventListenerAttachableInterface {

	List<UserAccount> getAccounts();

	UserAccount getAccountByName(String username);

	String getActiveAccountUsername();

	UserAccount getActiveAccount();

	void setActiveAccount(UserAccount account);

	void addAccount(UserAccount account);

	boolean addIfNeededAccount(String username, String password, JsonObject data);

	/**
	 * Links the app-level account with the native account it corresponds to.
	 */
	void setAccountData(UserAccount userAccount, Account account);

	void updateAccount(UserAccount account);

	void deleteAccount(UserAccount account, AsyncResultExecutor ase);

	Account[] getNativeAccounts();

	Account getNativeAccountByName(String username);

	AccountManagerFuture<Bundle> addNativeAccount(AccountManagerCallback<Bundle> callback);

	AccountManagerFuture<Bundle> getNativeAuthToken(UserAccount account, AccountManagerCallback<Bundle> callback);

	/**
	 * Clearing data can fail with PackException, which callers must handle.
	 */
	void clearAccountData(UserAccount account, AsyncResultExecutor ase) throws PackException;
}
