/*
 * Exercises the PIN lock end to end through StandIn. Each test signs a user in against its own
 * copy of the server data, then calls page features by name. It checks the outcome both in the app
 * (the active account, the current page, preferences) and in the JSON files the server serves. A
 * policy change is made by editing policy.json on disk and pausing and resuming the app. Network
 * loss is made through the shadowed ConnectivityManager.
 */
package com.quadaza.mowbly.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The PIN of asha (1234 on the stand-in) and the client policy that times it out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Scripts.class, StandIn.Authenticating.class})
public class PinTest {

	// Built anew for every test, so each test has its own data folder, server and app; stop()
	// shuts its server down.
	private StandIn s;

	@Before
	public void signIn() throws Exception {
		s = new StandIn();
		// Returns only once switchAccount has brought this user's home page up, so every test body
		// starts from home.html.
		s.signIn("asha", "asha123");
	}

	@After
	public void stop() {
		s.stop();
	}

	@Test
	public void theServersNewPolicyTimesThePinOutAndTheRightPinUnlocksAndLooksForPackUpdates() throws Exception {
		JsonObject policy = s.read("policy.json").getAsJsonObject();
		// A timeout of 1000 is what the 1100 ms sleep further down has to outlast for the PIN page
		// to come up on resume.
		policy.getAsJsonObject("Pinmanager").getAsJsonObject("time_out").addProperty("value", 1000);
		// Written into the folder the server serves, so the next policy fetch returns the edited
		// timeout.
		Files.write(new File(s.data, "policy.json").toPath(), policy.toString().getBytes(StandardCharsets.UTF_8));
		// Pausing and resuming is what makes the app read the policy again; the await below holds
		// until the client's stored cloud value shows 1000.
		s.app.controller.pause().resume();
		// Compared through String.valueOf because getCloudValue returns an Object.
		s.await(() -> "1000".equals(String.valueOf(timeOut())));
		// Asked for while the app is still unlocked; the asserts below expect no PackDownloaded
		// event while pin.html shows, and one only after the right PIN.
		s.call("packmanager", "getUpdates", "{}");

		s.app.controller.pause();
		// Real time passes while the app is paused: 1100 ms is past the 1000 timeout, so the
		// resume lands on pin.html.
		Thread.sleep(1100);
		s.app.controller.resume();
		s.await(() -> "/system/pin.html".equals(s.page()));
		// The account's status reads true while the PIN page locks the app and false once
		// verifyPin succeeds.
		assertTrue(StandIn.active().getStatus());
		assertTrue(s.events("PackDownloaded").isEmpty());

		// 1234 is the PIN held for this user in the copied users.json; success here is code 200.
		assertEquals(200, s.call("accountmanager", "verifyPin", "{'pin':'1234'}").get("code").getAsInt());
		s.await(() -> "/system/home.html".equals(s.page()) && s.events("PackDownloaded").size() > 0);
		assertFalse(StandIn.active().getStatus());
	}

	@Test
	public void aWrongPinCountsTheAttemptsHereAndOnTheServer() throws Exception {
		s.call("framework", "openPinPage", "{}");
		s.await(() -> "/system/pin.html".equals(s.page()));
		JsonObject r = s.call("accountmanager", "verifyPin", "{'pin':'4321'}");
		// 529 is the wrong-PIN code; 4 attempts left is max_attempts 5 (see the policy test) minus
		// this one failure.
		assertEquals(529, r.get("code").getAsInt());
		assertEquals("Invalid PIN, 4 attempts left", r.getAsJsonObject("error").get("message").getAsString());
		// The attempt count is kept twice, on the active account and in the server's users.json,
		// and both must read 1.
		assertEquals(1, StandIn.active().getPinAttempts());
		assertEquals(1, pin().get("attempts").getAsInt());
		// pinStatus answers with the attempts left rather than the attempts used.
		assertEquals(4, s.call("accountmanager", "pinStatus", "{}").get("result").getAsInt());
	}

	@Test
	public void withoutANetworkThePinIsCheckedOnTheDevice() {
		s.call("framework", "openPinPage", "{}");
		s.await(() -> "/system/pin.html".equals(s.page()));
		// With no active network the app checks the PIN on the device, which answers with its own
		// message, "Invalid Pin".
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		JsonObject r = s.call("accountmanager", "verifyPin", "{'pin':'4321'}");
		assertEquals("Invalid Pin", r.getAsJsonObject("error").get("message").getAsString());
		assertEquals(1, StandIn.active().getPinAttempts());
		assertEquals(200, s.call("accountmanager", "verifyPin", "{'pin':'1234'}").get("code").getAsInt());
		s.await(() -> "/system/home.html".equals(s.page()));
	}

	@Test
	public void aPinBlockedOfflineStaysBlockedWhileTheServerCannotBeReached() throws Exception {
		s.call("framework", "openPinPage", "{}");
		s.await(() -> "/system/pin.html".equals(s.page()));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be put back after the offline attempts.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// Five wrong PINs use up max_attempts 5, which is what sets the offline block flag
		// asserted below.
		for (int i = 0; i < 5; i++) {
			s.call("accountmanager", "verifyPin", "{'pin':'4321'}");
		}
		EnterprisePreferenceService preferences = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		assertTrue(preferences.getOfflinePinBlockStatus());
		shadowOf(network).setActiveNetworkInfo(connected);
		// The server is down during this resume, so the app cannot reach it to clear the block.
		s.server.stop();
		s.app.controller.pause().resume();
		CountDownLatch synced = new CountDownLatch(1);
		// The serial executor runs its tasks in order, so once this one has counted down, every
		// task queued ahead of it by the resume has run.
		AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
		s.await(() -> synced.getCount() == 0);
		s.server.start();
		// The block must survive the failed attempt to reach the server.
		assertTrue(preferences.getOfflinePinBlockStatus());
	}

	@Test
	public void createPinSetsTheServersPin() throws Exception {
		// createPin reports success as code 1, unlike verifyPin's 200.
		assertEquals(1, s.call("accountmanager", "createPin", "{'pinValue':'5678'}").get("code").getAsInt());
		assertEquals("5678", pin().get("pin").getAsString());
		assertEquals("5678", StandIn.active().getPinValue());
	}

	@Test
	public void policyManagerTellsThePinAndPasswordPoliciesTheServerSent() {
		// The result is itself a JSON string and has to be parsed a second time.
		JsonObject pin = JsonParser.parseString(s.call("policymanager", "getPinPolicy", "{}").get("result").getAsString()).getAsJsonObject();
		// Policy values come back as strings, even the numbers and booleans.
		assertEquals("5", pin.get("max_attempts").getAsString());
		assertEquals("true", pin.get("access_pin").getAsString());
		JsonObject password = JsonParser.parseString(s.call("policymanager", "getPasswordPolicy", "{}").get("result").getAsString()).getAsJsonObject();
		assertEquals("6", password.get("min_length").getAsString());
	}

	private static Object timeOut() {
		// The value the client last got from the server, as opposed to any value set on the
		// device.
		return EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("time_out").getCloudValue();
	}

	private JsonObject pin() throws Exception {
		// users.json is keyed by username, with the PIN record under "pin".
		return s.read("users.json").getAsJsonObject().getAsJsonObject("asha").getAsJsonObject("pin");
	}
}
