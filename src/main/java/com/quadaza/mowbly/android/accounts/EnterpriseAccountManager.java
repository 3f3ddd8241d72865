/*
 * Keeps app-level UserAccount objects in step with the Android AccountManager entries of one
 * account type read from resources. Lookups go through the native account list first, then through
 * a username-keyed cache that is filled lazily from stored user data; setAccountData writes that
 * data back and refreshes the cache. The active account is only a username kept in the preference
 * service. Adding, updating, deleting, activating and clearing accounts notify attached listeners,
 * which are cast to AccountActivityListener. Deletion marks the account in the account remover
 * before the native account is removed asynchronously.
 */
package com.quadaza.mowbly.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.feature.AsyncResultExecutor;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EnterpriseAccountManager extends EventListenerAttachable implements UserAccountManager
{
	public static final String TAG = "AccountManager";
	private static final Logger logger = Logger.getLogger();
	
	private Context context;
	private EnterprisePreferenceService preferenceService;
	private AccountManager accountManager;
	
	/**
	 * Username to UserAccount, filled by getAccountByName and setAccountData and emptied per entry
	 * only by deleteAccount; a hit is used only after the native account has been found.
	 */
	private HashMap<String, UserAccount> cache;
	private String accountType, authTokenType;
	
	@Inject
	public EnterpriseAccountManager(@Named("Application") Context c, 
			EnterprisePreferenceService ps)
	{
		super();
		this.cache = new HashMap<String, UserAccount>();
		this.context = c;
		this.preferenceService = ps;
		
		Resources resources = this.context.getResources();
		// Both values are fixed for the life of this object, and every native lookup filters on
		// accountType.
		this.accountType = resources.getString(R.string.account_type);
		this.authTokenType = resources.getString(R.string.auth_token_type);
		
		accountManager = AccountManager.get(context);
	}
	
	@Override
	public List<UserAccount> getAccounts() {
		List<UserAccount> userAccounts = new ArrayList<UserAccount>();
		// One UserAccount per native account of this type, in the order the AccountManager returns
		// them, each resolved through the cache.
		for(Account account : getNativeAccounts())
		{
			userAccounts.add(getAccountByName(account.name));
		}
		return userAccounts;
	}
	
	@Override
	public UserAccount getAccountByName(String username)
	{
		
		// The native account must exist even for a cached name, so an account no longer held by
		// the system returns null here although its cache entry may remain.
		Account account = getNativeAccountByName(username);
		if(account == null) return null;
		
		UserAccount userAccount;
		if(!cache.containsKey(username))
		{
			// Built from the password string as stored by the AccountManager, which addAccount and
			// updateAccount set from getEncryptedPassword, plus the user data keys written by
			// setAccountData.
			userAccount = new UserAccount(account.name, accountManager.getPassword(account));
			JsonParser parser = new JsonParser();
			
			userAccount.setFirstname(accountManager.getUserData(account, UserAccount.FirstName));
			userAccount.setLastName(accountManager.getUserData(account, UserAccount.LastName));
			
			String customProps = accountManager.getUserData(account, UserAccount.CustomProperties);
			if(customProps != null)
			{
				JsonElement jcustomProperties = parser.parse(customProps);
				userAccount.setCustomProperties(jcustomProperties.getAsJsonObject());
			}
			else
			{
				userAccount.setCustomProperties(null);
			}
			
			userAccount.setRoles(accountManager.getUserData(account, UserAccount.Roles));
			String pinProps = accountManager.getUserData(account, UserAccount.PinInfo);
			if(pinProps != null){
				JsonElement jpin = parser.parse(pinProps);
				userAccount.setPinInfo(jpin);
			}
			
			// User meta and profile are read without a null check, unlike custom properties and
			// pin info, so this path expects both keys to have been written, as setAccountData
			// does.
			JsonElement jusermeta = parser.parse(accountManager.getUserData(account, UserAccount.UserMeta));
			userAccount.setUserMeta(jusermeta);
			JsonElement juserprofile = parser.parse(accountManager.getUserData(account, UserAccount.UserProfile));
			userAccount.setUserProfile(juserprofile);
			
			// Later calls for the same name return this same object until setAccountData replaces
			// it or deleteAccount drops it.
			cache.put(username, userAccount);
		}
		else
		{
			userAccount = cache.get(username);
		}
		
		return userAccount;
	}

	@Override
	public String getActiveAccountUsername() {
		return this.preferenceService.getActiveAccount();
	}
	@Override
	public UserAccount getActiveAccount()
	{
		String username = getActiveAccountUsername();
		// A stored name with no matching native account also yields null, through
		// getAccountByName.
		return username == null? null : getAccountByName(username);
	}
	
	@Override
	public void setActiveAccount(UserAccount account)
	{
		String username = null;
		if(account != null)
		{
			username = account.getUsername();
		}
		// Read before the preference changes so listeners receive the previous account.
		UserAccount oldAccount = getActiveAccount();
		
		// The preference is written only on a change. With no previous account a null argument
		// writes nothing; otherwise it is written whenever the old account is not equal to the new
		// one, which includes a null argument clearing it.
		if(oldAccount == null)
		{
			if(username != null)
			{
				setActiveAccount(username);
			}
		}
		else if(!oldAccount.equals(account))
		{
			setActiveAccount(username);
		}

		//Notify listeners
		if(account != null)
		{
			// Listeners are told even when the account was already active; a null argument fires
			// onClearActiveAccount with the previous account, which may itself be null.
			for(EventListener aml : listeners)
			{
				((AccountActivityListener)aml).onSetActiveAccount(oldAccount, account);
			}
		}
		else
		{
			for(EventListener aml : listeners)
			{
				((AccountActivityListener)aml).onClearActiveAccount(oldAccount);
			}
		}
	}

	@Override
	public void addAccount(UserAccount userAccount) 
	{
		logger.info(TAG, "Adding new " + userAccount);

		String username = userAccount.getUsername();
		String password = userAccount.getEncryptedPassword();
		
		// The system stores the encrypted password, and setAccountData then stores that same value
		// as the auth token.
		final Account account = new Account(username, this.accountType);
		accountManager.addAccountExplicitly(account, password, null);
		
		// Cache new account and set all account related data and quadaza auth token
		setAccountData(userAccount, account);
		
		/* Remove account from ToDelete flist*/
		AccountRemover accountRemover = EnterpriseMowbly.getAccountRemover();
		// Adding a name that was marked for removal takes it off the remover's pending list.
		accountRemover.removeFromRemove(userAccount);
		
		//Notify listeners
		for(EventListener aml : listeners)
		{
			((AccountActivityListener)aml).onAccountAdded(userAccount);
		}
	}
	
	@Override
	public boolean addIfNeededAccount(String username, String password, JsonObject data) {
		// Returns false without changing anything when the name already has a native account; true
		// means a new account was added and listeners were told.
		if(getAccountByName(username) != null) return false;
		UserAccount acc = new UserAccount(username, password, data);
		logger.info(TAG, "Adding new " + acc);
		addAccount(acc);
		return true;
	}
	
	@Override
	public void setAccountData(UserAccount userAccount, Account account)
	{
		String username = userAccount.getUsername();
		String password = userAccount.getEncryptedPassword();
		
		String firstName = userAccount.getFirstName();
		String lastName = userAccount.getLastName();
		String customProperties = userAccount.getCustomProperties();
		
		String roles = userAccount.getRoles() != null ? 
								Arrays.toString(userAccount.getRoles()) : 
								"[]";
		
		accountManager.setUserData(account, UserAccount.FirstName, firstName);
		accountManager.setUserData(account, UserAccount.LastName, lastName);
		accountManager.setUserData(account, UserAccount.CustomProperties, customProperties);
		// Arrays.toString gives "[a, b]", and the brackets are stripped to store "a, b", which
		// UserAccount.setRoles(String) splits back. Null roles become "[]", which is stored as "".
		accountManager.setUserData(account, UserAccount.Roles, roles.substring(1, roles.length() -1));
		accountManager.setUserData(account, UserAccount.PinInfo, userAccount.getPinInfoString());
		accountManager.setUserData(account, UserAccount.UserMeta, userAccount.getUserMetaString());
		accountManager.setUserData(account, UserAccount.UserProfile, userAccount.getUserProfileString());
		
		// The token for this type equals the encrypted password, which is why updateAccount and
		// deleteAccount can invalidate it using the stored password.
		accountManager.setAuthToken(account, this.authTokenType, password);
		
		// Cache user account
		cache.put(username, userAccount);
	}	
	
	@Override
	public void updateAccount(UserAccount userAccount) {
		// Update existing account password
		String username = userAccount.getUsername();
		String newPassword = userAccount.getEncryptedPassword();
		
		Account account = getNativeAccountByName(username);
		// Only existing native accounts can be updated; an unknown name throws before anything is
		// changed.
		if(account == null) throw new IllegalArgumentException();
		
		String password = accountManager.getPassword(account);
		// The old token equals the old stored password, so it is invalidated before the password
		// is replaced; setAccountData then stores the new password as the token.
		accountManager.invalidateAuthToken(this.accountType, password);
		accountManager.setPassword(account, newPassword);
		
		setAccountData(userAccount, account);
		
		for(EventListener aml : listeners)
		{
			((AccountActivityListener)aml).onAccountUpdated(userAccount);
		}
	}

	private void setActiveAccount(String username){
		this.preferenceService.setActiveAccount(username);
	}

	@Override
	public void deleteAccount(final UserAccount userAccount, final AsyncResultExecutor ase) 
	{
		logger.info(TAG, "Deleting " + userAccount);
		//Check if we are removing the current logged in account
		UserAccount activeAcc = getActiveAccount();
		// Decided before anything changes, because the active account is cleared below and the
		// callback needs the original answer.
		final boolean isCurrentAccountDeleted = (activeAcc != null && activeAcc.equals(userAccount));
		
		//Get the time now and update the UserAccount.deletedOn
		Long now = System.currentTimeMillis();
		
		//Set the time of deletion to the UserAccount
		userAccount.setDeletedOn(now);
		
		//Add the Account to To-Delete List(restart case)
		AccountRemover accountRemover = EnterpriseMowbly.getAccountRemover();
		
		// Add this account in marked to remove
		accountRemover.addToRemove(userAccount);
		// The deletion time set above is what AndroidAccountRemover measures the
		// clear-data-after-logout policy from, as current time minus deletedOn.
		accountRemover.remove();
		
		Account account = getNativeAccountByName(userAccount.getUsername());
		if(account == null) 
		{
			throw new IllegalArgumentException();
		}
		
		if(isCurrentAccountDeleted){
			// Goes through the public overload so listeners get onClearActiveAccount with the
			// deleted account.
			setActiveAccount((UserAccount)null);
		}

		String password = accountManager.getPassword(account);
		accountManager.invalidateAuthToken(this.accountType, password);
		
		// Delete the actual Android account
		AccountManagerCallback<Boolean> accountManagerCallback = new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				try {
					Boolean result = future.getResult();
					// Code 1 is reported only when a non-active account was deleted and at least
					// one account remains; deleting the active or the last account sends no result
					// to ase.
					if(result){
						if(!isCurrentAccountDeleted) {
							if(ase != null) {
								//Report code 1 when other accounts remain
								if(getAccounts().size() > 0) {
									Response r = new Response();
									r.setCode(1);
									ase.executeResult(r);
								}
							}
						}
						
						//Notify listeners
						for(EventListener aml : listeners)
						{
							((AccountActivityListener)aml).onAccountDeleted(userAccount, isCurrentAccountDeleted);
						}
					}
				} catch (OperationCanceledException e) {
					
				} catch (AuthenticatorException e) {
					
				} catch (IOException e) {
					
				}
			}
		};
		
		// Removal finishes asynchronously, while the cache entry is dropped right after the
		// request rather than when the callback runs.
		accountManager.removeAccount(account, accountManagerCallback, null);
		
		// Account is removed, now need to remove from cache
		String username = userAccount.getUsername();
		cache.remove(username);
	}
	
	@Override
	public Account[] getNativeAccounts() {
		// Every call queries the system; no native account list is kept here.
		return accountManager.getAccountsByType(this.accountType);
	}
	
	@Override
	public Account getNativeAccountByName(String username)
	{
		for(Account account : getNativeAccounts())
		{
			// Linear scan with an exact, case-sensitive name match; the first account found is
			// returned.
			if(account.name.equals(username)) return account;
		}
		
		return null;
	}
	
	@Override
	public AccountManagerFuture<Bundle> addNativeAccount(
			AccountManagerCallback<Bundle> callback)
	{
		// With no activity given, the returned bundle carries the authenticator's intent instead
		// of the system launching it.
		return accountManager.addAccount(this.accountType, this.authTokenType, 
				null, null, null, callback, null);
	}

	@Override
	public AccountManagerFuture<Bundle> getNativeAuthToken(UserAccount account,
			AccountManagerCallback<Bundle> callback) 
	{
		Account acc = getNativeAccountByName(account.getUsername());
		// With notifyAuthFailure false, a credential prompt comes back as an intent in the result
		// instead of a notification.
		return accountManager.getAuthToken(acc, this.authTokenType, false, callback, null);
	}

	public EnterprisePreferenceService getPreferenceService() {
		return preferenceService;
	}

	public void setPreferenceService(EnterprisePreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}
	
	@Override
	public void clearAccountData(UserAccount userAccount, final AsyncResultExecutor ase) throws PackException {
		
		// A pack revocation failure is held rather than thrown at once, so preference and file
		// cleanup still run.
		PackException exception = null;
	
		EnterprisePreferenceService ps = getPreferenceService();
		PackManager packManager = EnterpriseMowbly.getPackManager();
		
		try {
			packManager.revokeAllPacks(userAccount);
		} catch (PackException pe) {
			exception = pe;
			logger.error(TAG, "Error deleting account pack data, Reason - " + exception.getMessage());
		}
		
		CryptoEnterpriseFileService fs = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
		
		// Do cleanup based on the account
		ps.cleanupAccount(userAccount);
		fs.cleanupAccount(userAccount);
		// ase gets code 0 on success or code 1 with the pack error message, and it is told before
		// the exception is rethrown.
		if(ase != null){
			Response r = new Response();
			if(exception == null){
				r.setCode(0);
			}else{
				r.setCode(1);
				r.setError(exception.getMessage());
			}
			ase.executeResult(r);
		}
		// On a pack error the exception is rethrown after cleanup, so listeners never get
		// onClearAccountData for that account.
		if(exception != null) {
			//Rethrow the exception
			throw exception;
		}
		//Notify listeners
		for(EventListener aml : listeners)
		{
			((AccountActivityListener)aml).onClearAccountData(userAccount);
		}
	}
}
