/*
 * Wraps the two private preference files of the given context. Subclasses read them through the
 * two getters and write through setOrRemovePreference, which puts or removes a key and commits
 * synchronously. The page preferences are kept as one JSON text under KEY_MOWBLY_PREFERENCES.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Two preference files: the application preferences, cleared on restart, and the framework
 * preferences, which survive it. Every write commits before returning.
 */
public abstract class PreferenceService {

	public static final String APPLICATION_PREFERENCES = "mowbly-prefs";
	public static final String FRAMEWORK_PREFERENCES = "mowbly-framework-prefs";
	public static final String KEY_MOWBLY_PREFERENCES = "__mowbly_preferences";

	protected Context context;

	public PreferenceService(Context context) {
		this.context = context;
	}

	/**
	 * The file is looked up again on each call, so the context passed to the constructor must be
	 * set before any read or write.
	 */
	protected SharedPreferences getApplicationPreferences() {
		return context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
	}

	protected SharedPreferences getFrameworkPreferences() {
		return context.getSharedPreferences(FRAMEWORK_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the value in the application preferences, or removes the key when it is null.
	 */
	protected void setOrRemovePreference(String key, String value) {
		setOrRemovePreference(getApplicationPreferences().edit(), key, value);
	}

	/**
	 * Puts or removes the key on the given editor and commits it.
	 */
	protected void setOrRemovePreference(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// commit writes to storage before it returns; its boolean outcome is not checked here.
		editor.commit();
	}

	/**
	 * The page preferences as JSON; an empty object when none are stored.
	 */
	public JsonObject getMowblyPreferences() {
		String preferences = getApplicationPreferences().getString(KEY_MOWBLY_PREFERENCES, null);
		// The stored text must parse as a JSON object, because getAsJsonObject throws for any
		// other JSON value. For example, "{\"lang\":\"en\"}" yields an object with one lang
		// member.
		return preferences == null ? new JsonObject() : JsonParser.parseString(preferences).getAsJsonObject();
	}

	public void setMowblyPreferences(String preferences) {
		// Passing null removes the key, and getMowblyPreferences then answers an empty object.
		setOrRemovePreference(KEY_MOWBLY_PREFERENCES, preferences);
	}
}
