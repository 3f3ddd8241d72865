/*
 * Derives a per-device, per-app id string by hashing the device's ANDROID_ID together with the
 * package name.
 */
package com.quadaza.mowbly.android.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidUtils {

	/**
	 * A stable device id of 40 hex characters: the SHA-1 of ANDROID_ID and the package name.
	 * Key material is cut from it, so it never changes for the device and app.
	 */
	public String getDeviceUniqueIdentifier(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The colon keeps the two parts apart inside the hashed text.
		String seed = androidId + ":" + context.getPackageName();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			for (byte b : digest) {
				// "%02x" gives each byte as two lowercase hex digits, negative bytes included. For
				// example, -1 becomes "ff" and 10 becomes "0a".
				id.append(String.format("%02x", b));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-1 provider becomes an unchecked exception instead of a checked one.
			throw new IllegalStateException(e);
		}
	}
}
