/*
 * Creates one Gson per instance lazily from an overridable builder. It also maps single database
 * values to JSON elements, converting blobs itself and sending everything else through that Gson.
 */
package com.quadaza.mowbly.android.util;

import android.util.Base64;

import com.quadaza.mowbly.android.background.BackgroundJSTask;
import com.quadaza.mowbly.android.background.BackgroundJSTaskAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

/**
 * Builds the application's Gson once, from getGsonBuilder.
 */
public class GsonUtils {

	private Gson gson;

	public synchronized Gson getGson() {
		if (gson == null) {
			// getGsonBuilder runs only once for each instance, so an override affects only the
			// Gson created on the first call.
			gson = getGsonBuilder().create();
		}
		return gson;
	}

	protected GsonBuilder getGsonBuilder() {
		return new GsonBuilder()
				.registerTypeAdapter(BackgroundJSTask.class, new BackgroundJSTaskAdapter());
	}

	/**
	 * A JSON value for a database cell: null, a number, a string, or a blob as base64 text.
	 */
	public JsonElement getJsonElement(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof byte[]) {
			// Checked before Gson, which would turn a byte array into an array of numbers. NO_WRAP
			// keeps line breaks out of the text.
			return new JsonPrimitive(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
		}
		// For example, a Long 5 becomes the number 5 and a String becomes a JSON string.
		return getGson().toJsonTree(value);
	}
}
