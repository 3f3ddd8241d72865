/*
 * Tracks, per account, whether first-time setup has happened, using a preference key made of the
 * username plus "_firsttimelogin". An absent key means first time. setAccountFirstTime stores a
 * value, and resetAccountFirstTime passes null to clear it. cleanupAccount clears the key before
 * the parent's cleanup runs.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.accounts.UserAccount;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CustomEnterprisePreferenceService extends EnterprisePreferenceService {
	
	@Inject
	public CustomEnterprisePreferenceService(
			@Named("Application") Context context) {
		super(context);
	}

	private String getAccountFirstTimeLoginKey(String username) {
		return (username+"_firsttimelogin");
	}
	
	/**
	 * True only while nothing is stored under the key, whatever the stored content would be.
	 */
	public boolean isAccountFirstTime(UserAccount account) {
		String key = getAccountFirstTimeLoginKey(account.getUsername());
		
		return (getUserBasedAppPrefs(key) == null);
	}

	public void setAccountFirstTime(UserAccount account) {
		String key = getAccountFirstTimeLoginKey(account.getUsername());
		
		setOrRemoveUserBasedPreferences(key, "true");
	}
	
	public void resetAccountFirstTime(UserAccount account) {
		String key = getAccountFirstTimeLoginKey(account.getUsername());
		
		setOrRemoveUserBasedPreferences(key, null);
	}
	
	public void cleanupAccount(UserAccount account) {
		resetAccountFirstTime(account);
		
		super.cleanupAccount(account);
	}
}
