/*
 * Overrides the preference service's read and write hooks so that stored preference strings pass
 * through the device-based crypto utilities. Getters decrypt a value after reading it. Setters
 * encrypt a value before handing it to the parent's store or to a given editor. A missing key
 * stays null and is never decrypted.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CryptoEnterprisePreferenceService extends EnterprisePreferenceService {
	@Inject
	public CryptoEnterprisePreferenceService(
			@Named("Application") Context context) {
		super(context);
	}
	
	/**
	 * Returns null when the key is absent, so callers can use null to mean "never set"; a present
	 * value is decrypted before it is returned.
	 */
	protected String getUserBasedAppPrefs(String key) {
		String preferences = getApplicationPreferences().getString(key, null);
		if (preferences != null) {
			preferences = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(preferences);
		}
		return preferences;
	}
	
	protected String getDeviceBasedAppPrefs(String key) {
		String preferences = getApplicationPreferences().getString(key, null);
		if (preferences != null) {
			preferences = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(preferences);
		}
		return preferences;
	}
	
	protected String getDeviceBasedFrameworkPrefs(SharedPreferences prefs, String key) {
		String preferences = prefs.getString(key, null);
		if (preferences != null) {
			preferences = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(preferences);
		}
		return preferences;
	}
	
	protected void setOrRemoveDeviceBasedPreferences(String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		setOrRemovePreference(key, value);
	}
	
	protected void setOrRemoveUserBasedPreferences(String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		setOrRemovePreference(key, value);
	}
	
	protected void setOrRemoveDeviceBasedPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		setOrRemovePreference(editor, key, value);
	}
	
	/**
	 * Writes the encrypted value with putString on the caller's editor, so the caller must commit
	 * or apply that editor for the change to be saved.
	 */
	protected void setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		editor.putString(key, value);
	}

}
