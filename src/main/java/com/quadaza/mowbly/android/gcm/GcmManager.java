/*
 * Push registration driven from an activity. setup checks for Play services, and when no
 * registration id is stored it registers on a background thread, posts the id to the server, then
 * stores it. The id is stored last, so a failed registration or send leaves nothing stored and the
 * next setup tries again. Each get call builds a new manager bound to the given activity;
 * instances share only the preferences file.
 */
package com.quadaza.mowbly.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push notifications and hands the registration id to the server. The
 * id is kept in the "gcm-prefs" preferences once the server has it, so registration runs again
 * after those are cleared or when sending failed.
 */
public class GcmManager {

	private static final Logger logger = Logger.getLogger();
	private static final String TAG = "GcmManager";

	/** The GCM sender (project) id; no resource carries one. */
	public static final String SENDER_ID = "mowbly";

	public static final String PREFERENCES = "gcm-prefs";
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Request code handed to the Play services error dialog, so any activity result it produces
	 * carries this value.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private final Activity activity;

	private GcmManager(Activity activity) {
		this.activity = activity;
	}

	public static GcmManager get(Activity activity) {
		return new GcmManager(activity);
	}

	/**
	 * Registers in the background when Play services are present and no id is stored yet.
	 */
	public void setup() {
		// checkPlayServices runs first, so a device without Play services may see the error dialog
		// and never reaches the preferences read.
		if (checkPlayServices() && getRegistrationId() == null) {
			// The application context is captured because the worker thread may outlive the
			// activity.
			final Context context = activity.getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// register blocks on the network, which is why this runs on its own thread
						// named TAG.
						String id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
						EnterpriseMowbly.getApiService().sendPushNotificationRegistrationId(id);
						// commit writes synchronously, which is acceptable because this already
						// runs off the UI thread.
						getPreferences().edit().putString(PROPERTY_REG_ID, id).commit();
						logger.info(TAG, "Registered for push notifications");
					} catch (IOException e) {
						// No id is stored on this path, so the next setup call starts registration
						// again.
						logger.error(TAG, "Push notification registration failed; Reason - " + e.getMessage());
					}
				}
			}, TAG).start();
		}
	}

	/**
	 * True when Play services are available. Otherwise shows the error dialog if the user can
	 * fix it.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		} else {
			// Nothing is shown to the user here, and setup skips registration.
			logger.warn(TAG, "Google Play services are not supported on this device");
		}
		return false;
	}

	private SharedPreferences getPreferences() {
		return activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private String getRegistrationId() {
		return getPreferences().getString(PROPERTY_REG_ID, null);
	}
}
