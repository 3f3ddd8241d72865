/*
 * Answers connectivity questions from the ConnectivityManager's active network, read fresh on
 * every call so answers follow the current state. Every query treats a missing active network as
 * not connected, not roaming and NETWORK_NONE.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * Reports the state of the active network.
 */
public class NetworkService {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;
	/** A mobile connection of a special kind (MMS, SUPL, DUN, HIPRI). */
	public static final int NETWORK_MOBILE_OTHER = 3;
	public static final int NETWORK_OTHER = 4;

	protected Context context;

	@Inject
	public NetworkService(@Named("Application") Context context) {
		this.context = context;
	}

	protected NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network; every caller checks for that.
		return cm.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// A network that is present but still connecting counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * One of the NETWORK_* codes; NETWORK_NONE when not connected.
	 */
	public int getActiveNetwork() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Maps platform network types onto the NETWORK_* codes. TYPE_MOBILE_HIPRI gives 3, and any
		// type not listed, such as ethernet, gives NETWORK_OTHER.
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NETWORK_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NETWORK_MOBILE;
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return NETWORK_MOBILE_OTHER;
			default:
				return NETWORK_OTHER;
		}
	}

	public boolean isRoaming() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isRoaming();
	}
}
