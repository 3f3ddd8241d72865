/*
 * Turns the JSON file options a page sends into a MowblyFile, and from there into an absolute
 * File. A fresh injected file is filled in one option at a time.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Builds files from the file options pages pass: "path", "storageType" and "level".
 */
public class MowblyFileServiceUtil {

	/**
	 * The file comes from the injector, so it is the application's MowblyFile type with its
	 * default level; absent or null options keep the defaults.
	 */
	public MowblyFile fromFileOptions(JsonObject options) {
		MowblyFile file = Mowbly.getService(MowblyFile.class);
		JsonElement e = options.get("path");
		if (e != null && !e.isJsonNull()) {
			// A value that is not a primitive, such as an object, throws instead of being skipped.
			file.setPath(e.getAsString());
		}
		e = options.get("storageType");
		if (e != null && !e.isJsonNull()) {
			// getAsInt also parses numeric strings, so "1" works like 1; a non-numeric string
			// throws NumberFormatException.
			file.setStorageType(e.getAsInt());
		}
		e = options.get("level");
		if (e != null && !e.isJsonNull()) {
			file.setStorageLevel(e.getAsInt());
		}
		return file;
	}

	public File getFileForOptions(JsonObject options) {
		return fromFileOptions(options).getAbsoluteFile();
	}
}
