// Stand-in for Google Play services: GCM without a Google server; the registration id comes from the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** The id is the device's ANDROID_ID joined with the sender ids; a device without one can't register. */
	public String register(String... senderIds) throws IOException {
		// Runs on any thread and contacts no server, unlike Play services, whose register throws
		// when called on the main thread.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return androidId + ":" + TextUtils.join(",", senderIds);
	}
}
