/*
 * Static helpers that turn string resource ids into package-qualified action names and 16-bit
 * request codes; the class cannot be instantiated.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

/**
 * Broadcast actions and request codes derived from string resources.
 */
public final class Intents {

	private Intents() {
	}

	/**
	 * The resource's text prefixed with the package name, so senders and receivers that ask with
	 * the same resource agree.
	 */
	public static String getIntentString(Context context, int resId) {
		// For example, package a.b and resource text REFRESH give the action a.b.REFRESH.
		return context.getPackageName() + "." + context.getString(resId);
	}

	/**
	 * The low 16 bits of the resource id: distinct for each string and small enough for the
	 * support library's startActivityForResult.
	 */
	public static int getRequestCode(Context context, int resId) {
		// For example, resource id 0x7F0E0042 masks to 0x0042, which is 66.
		return resId & 0xFFFF;
	}
}
