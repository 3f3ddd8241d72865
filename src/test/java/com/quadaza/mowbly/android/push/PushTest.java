/*
 * Runs the app against the local server set up by ServedApp and checks push messages from four
 * sides: pushnotification calls made as a page makes them, the server's notifications.json and
 * devices.json, the notifications Robolectric recorded, and the scripts the page ran. gcm delivers
 * a message as the platform does, to the ordered broadcast receiver and then to GcmIntentService,
 * and waits for the service to stop itself. Most tests sign in first with startAsAsha.
 */
package com.quadaza.mowbly.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.gcm.GcmIntentService;
import com.quadaza.mowbly.android.tasks.ServedApp;
import com.quadaza.mowbly.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** Push messages: sent and read by pages, synchronised with the server, and received through GCM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class PushTest extends ServedApp {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow records every notification the app posts, looked up by id.
	 */
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aMessageSentOfflineGoesOutWithTheNextForegroundSyncWhichFetchesAndAcknowledgesIt() throws Exception {
		startAsAsha();
		// With the server down the push stays on the device; it goes out only after the server
		// restarts and the app passes through background and foreground.
		server.stop();
		call("pushnotification", "push", "{'notifications': [{'u': 'asha', 's': 2, 'p': 'passbook', 'us': 'asha', 't': 'Dues', 'm': 'Pay by Friday'}]}");
		startServer();
		pauseAndResume();
		finishTasks();
		// The server's record must show the sender, the text and a set acknowledgedon, so the same
		// sync fetched the message back and acknowledged it; the page then gets it with id 1.
		JsonObject sent = read("notifications.json").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("asha|Pay by Friday", sent.get("from").getAsString() + "|" + sent.get("m").getAsString());
		assertFalse(sent.get("acknowledgedon").isJsonNull());
		waitFor("the page told", () -> AppHost.Scripts.run.toString().contains("onNotificationReceived({\"a\":0,\"u\":\"asha\",\"p\":101,\"s\":2,\"d\":\"\",\"t\":\"Dues\",\"m\":\"Pay by Friday\",\"id\":1})"));
		assertTrue(call("pushnotification", "getInboxMessages", "{'accountName': 'asha'}").contains("\"m\":\"Pay by Friday\""));
	}

	@Test
	public void aGcmMessageIsStoredShownAndPassedToThePageWhichAcknowledgesIt() {
		startAsAsha();
		// Extras go as key and value pairs; id 5 is also the id of the notification shown, which
		// acknowledgeInboxMessages removes along with the inbox entry.
		gcm("a", "0", "u", "asha", "id", "5", "s", "2", "p", "101", "t", "Dues", "m", "Pay by Friday");
		Notification shown = shadowOf(notifications).getNotification(5);
		assertEquals("Dues", shown.extras.getString(Notification.EXTRA_TITLE));
		waitFor("the page told", () -> AppHost.Scripts.run.toString().contains("onNotificationReceived({\"a\":0,\"u\":\"asha\",\"p\":101,\"s\":2,\"t\":\"Dues\",\"m\":\"Pay by Friday\",\"id\":5})"));
		assertTrue(call("pushnotification", "getInboxMessages", "{'accountName': 'asha'}").contains("'result':[{'a':0,'u':'asha','p':101,'s':2,'t':'Dues','m':'Pay by Friday','id':5}]".replace('\'', '"')));

		call("pushnotification", "acknowledgeInboxMessages", "{'ids': [5]}");
		assertNull(shadowOf(notifications).getNotification(5));
		assertTrue(call("pushnotification", "getInboxMessages", "{'accountName': 'asha'}").contains("\"result\":[]"));
	}

	@Test
	public void aGcmMessageWithTheAppClosedIsShown() {
		startAsAsha();
		// The activity is paused, stopped and destroyed before the message, so the notification
		// must appear with no page running.
		app.controller.pause().stop().destroy();
		gcm("a", "0", "u", "asha", "id", "7", "s", "2", "p", "101", "t", "Dues", "m", "Pay by Friday");
		assertEquals("Dues", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aMessageTheUserAcknowledgesBeforeAnySyncIsAcknowledgedToTheServer() {
		startAsAsha();
		call("pushnotification", "push", "{'notifications': [{'u': 'asha', 's': 2, 'p': 'passbook', 'us': 'asha', 't': 'Dues', 'm': 'Pay by Friday'}]}");
		// The pushed message comes back by GCM with id 1 and is acknowledged at once, and the
		// server's record must show it acknowledged with no sync in between.
		gcm("a", "0", "u", "asha", "id", "1", "s", "2", "p", "101", "t", "Dues", "m", "Pay by Friday");
		call("pushnotification", "acknowledgeInboxMessages", "{'ids': [1]}");
		assertFalse(read("notifications.json").getAsJsonArray().get(0).getAsJsonObject().get("acknowledgedon").isJsonNull());
	}

	@Test
	public void aMessageForAnAccountNotOnTheDeviceIsDropped() {
		startAsAsha();
		// The message names an account never added, so nothing is posted and that account's inbox
		// stays empty.
		gcm("a", "0", "u", "ravi", "id", "6", "s", "2", "p", "101", "t", "Dues", "m", "Pay by Friday");
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(call("pushnotification", "getInboxMessages", "{'accountName': 'ravi'}").contains("\"result\":[]"));
	}

	@Test
	public void aRemoteWipeRemovesTheAccountsAndTheDataAndEndsTheProcess() {
		startAsAsha();
		// Extra a set to 1 with only an id; after the shadow process is killed, no account of the
		// app's type and nothing in the data directory may remain.
		gcm("a", "1", "id", "9");
		waitFor("the process ended", () -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
		assertEquals(0, new File(context.getApplicationInfo().dataDir).list().length);
	}

	@Test
	public void theDeviceRegistersForPushOnce() {
		// ANDROID_ID is set before the app starts, and the registration id expected on the server
		// and in gcm-prefs is built from it: device-1 gives device-1:mowbly.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		app = new AppRunner();
		waitFor("registered", () -> new File(data, "devices.json").isFile()
				&& read("devices.json").toString().contains("\"registrationid\":\"device-1:mowbly\""));
		waitFor("the id kept", () -> "device-1:mowbly".equals(context.getSharedPreferences("gcm-prefs", 0).getString("registration_id", null)));
	}

	@Test
	public void aMessageThatReachesThePageDuringAnAccountSwitchLetsTheSwitchFinish() throws Exception {
		startAsAsha();
		call("accountmanager", "verifyUser", "{'username':'ravi','password':'ravi123'}");
		UserAccountManager accounts = EnterpriseMowbly.getUserAccountManager();
		// The fragment shown before the switch, so the wait below can tell when a page of the
		// other account replaces it.
		Object ashas = app.activity().getActiveFragment();
		// Both come from other threads, and the switch reaches the UI thread first.
		Thread switching = new Thread(() -> accounts.setActiveAccount(accounts.getAccountByName("ravi")));
		switching.start();
		switching.join();
		// onReceive runs on its own thread with a new InboxMessage, and the switch must still
		// complete and leave the other account active.
		Thread push = new Thread(() -> app.activity().onReceive(new InboxMessage()));
		push.start();
		push.join();
		waitFor("a page of ravi", () -> app.activity().getActiveFragment() != null && app.activity().getActiveFragment() != ashas);
		assertEquals("ravi", accounts.getActiveAccount().getUsername());
	}

	/** A GCM message as Google delivers it: to the receiver, which hands it to the service. */
	private void gcm(String... data) {
		// Sent with the GCM receive action and the package as category; extras are read two at a
		// time, so an odd count ends in an ArrayIndexOutOfBoundsException.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		for (int i = 0; i < data.length; i += 2) {
			message.putExtra(data[i], data[i + 1]);
		}
		context.sendOrderedBroadcast(message, null);
		// Idling lets the receiver run and start the service; Robolectric only records that start,
		// so the service is built from the recorded intent and started here.
		AppRunner.idle();
		ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// Stopping itself marks the message handled; destroying the service and idling then lets
		// work it posted to the main thread run.
		waitFor("the message handled", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		AppRunner.idle();
	}
}
