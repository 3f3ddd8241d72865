/*
 * Receives the GCM intents that GcmBroadcastReceiver hands over, keeps only regular messages, and
 * re-broadcasts their extras as an ordered push-notification broadcast to the app's receivers.
 * While the service lives, it registers a PushNotificationReceiver at priority 0 as the fallback
 * handler. For each message it blocks its worker thread on a latch until some receiver reports
 * back through the ResultReceiver placed in the intent. Only after that does it release the wake
 * lock, so the device stays awake until the message has been handled.
 */
package com.quadaza.mowbly.android.gcm;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.enterprise.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.CountDownLatch;

public class GcmIntentService extends IntentService {

	public static final String NAME = "Mowbly Notification Service";
	
	private BroadcastReceiver defaultPushNotificationReceiver;
	
	public GcmIntentService() {
		super(NAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//Register default receiver
		defaultPushNotificationReceiver = new PushNotificationReceiver();
		IntentFilter filter = new IntentFilter(Intents.getIntentString(
				getApplicationContext(), R.string.intent_PUSH_NOTIFICATION));
		// Priority 0 ranks this fallback below any receiver registered with a higher priority, and
		// those receivers get the ordered broadcast first.
		filter.setPriority(0);
		// Only senders holding the app's own signature permission reach it.
		registerReceiver(defaultPushNotificationReceiver, filter, Intents.getIntentString(
				getApplicationContext(), R.string.permission_C2D_MESSAGE), null);		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//Unregister default receiver
		unregisterReceiver(defaultPushNotificationReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		Bundle extras = intent.getExtras();
		// Intents without extras carry no message, so they skip straight to releasing the wake
		// lock.
		if (extras != null && !extras.isEmpty()) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received in your BroadcastReceiver.
			
			String messageType = gcm.getMessageType(intent);
            /*
             * Filter messages based on message type. Only regular messages
             * are handled; send errors, deleted messages and any other
             * message types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                //do nothing
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                //do nothing
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	onNotificationMessage(extras);
            }
		}	
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	protected void onNotificationMessage(Bundle data) {
		//Broadcast data explicitly, to the app's own receivers, and wait until one has handled it:
		//the default receiver is unregistered when this service ends.
		Intent intent = new Intent(Intents.getIntentString(
				getApplicationContext(), R.string.intent_PUSH_NOTIFICATION));
		intent.putExtra("data", data);	
		// A count of one means the first receipt from any receiver ends the wait, and later
		// receipts have no effect on a latch already at zero.
		final CountDownLatch handled = new CountDownLatch(1);
		intent.putExtra("receipt", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handled.countDown();
			}
		});
		// Ordered delivery lets the first receiver abort the broadcast, and the permission limits
		// delivery to receivers that hold it.
		sendOrderedBroadcast(intent, Intents.getIntentString(getApplicationContext(), R.string.permission_C2D_MESSAGE));
		try {
			// This blocks the IntentService worker thread, not the main thread, so the receiver
			// can still run and count down. onHandleIntent, and with it the service, ends only
			// after this returns.
			handled.await();
		} catch (InterruptedException e) {
		}
	}	
}
