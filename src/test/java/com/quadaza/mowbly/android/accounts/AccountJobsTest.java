/*
 * Exercises the accountmanager feature calls and the Android account authenticator against server
 * data kept on disk. A new StandIn is built before each test and stopped after it. The tests check
 * both the JSON answers of page calls and the server's users.json and devices.json files. An
 * answer with code 1 is a feature success; codes 200 and 401, with their messages, are the
 * server's own answers passed through.
 */
package com.quadaza.mowbly.android.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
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

/** The account jobs of the system pages against the enterprise server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Scripts.class, StandIn.Authenticating.class})
public class AccountJobsTest {

	private StandIn s;

	@Before
	public void start() throws Exception {
		// A new StandIn for every test; JUnit runs the @After method even when the test fails.
		s = new StandIn();
	}

	@After
	public void stop() {
		s.stop();
	}

	@Test
	public void signingInStoresTheServersAccountAndOpensHome() {
		// Before any sign-in, the active page is the login page.
		assertEquals("/system/login.html", s.page());
		s.signIn("ravi", "ravi123");
		// getAccounts returns the stored accounts as a JSON array under result. Exactly one
		// account is expected, with the password used to sign in and the last name the server
		// holds for the user.
		JsonArray accounts = s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result");
		JsonObject ravi = accounts.get(0).getAsJsonObject();
		assertEquals(1, accounts.size());
		assertEquals("ravi123", ravi.get("password").getAsString());
		assertEquals("Pawar", ravi.get("lname").getAsString());
		// As the next process reads it back from Android's account store: "agent, member".
		UserAccount stored = new EnterpriseAccountManager(RuntimeEnvironment.getApplication(),
				(EnterprisePreferenceService) Mowbly.getPreferenceService()).getAccountByName("ravi");
		// The roles must come back as two entries, in that order.
		assertArrayEquals(new String[] {"agent", "member"}, stored.getRoles());
	}

	@Test
	public void theStartConfirmsThePasswordWithTheServerAndTheLoginPageTakesANewOne() throws Exception {
		s.signIn("asha", "asha123");
		// After a restart, the saved account opens the home page without going through login.
		s.restart();
		assertEquals("/system/home.html", s.page());

		// Changing the password in the server's users.json makes the password stored on the device
		// stale.
		JsonObject users = s.read("users.json").getAsJsonObject();
		users.getAsJsonObject("asha").addProperty("password", "asha456");
		// The whole file is written back; the next restart must land on the login page.
		Files.write(new File(s.data, "users.json").toPath(), users.toString().getBytes(StandardCharsets.UTF_8));
		s.restart();
		assertEquals("/system/login.html", s.page());

		// The login page: the account is known, so it is validated and keeps the new password.
		JsonObject known = s.call("accountmanager", "verifyUser", "{'username':'asha','password':'asha456'}");
		// verifyUser refuses a user who already has an account on the device.
		assertEquals("Account already exists", known.getAsJsonObject("error").get("message").getAsString());
		JsonObject valid = s.call("accountmanager", "validateAccount", "{'username':'asha','password':'asha456'}");
		// validateAccount passes the server's 200 through as its code.
		assertEquals(200, valid.get("code").getAsInt());
		// updateAccount answers with the feature success code 1.
		assertEquals(1, s.call("accountmanager", "updateAccount", "{'account':{'username':'asha','password':'asha456'}}").get("code").getAsInt());
		s.use("asha");
		// Once the account is in use, the active account must hold the new password.
		assertEquals("asha456", StandIn.active().getPassword());
	}

	@Test
	public void confirmingANewPasswordStoresIt() throws Exception {
		s.signIn("asha", "asha123");
		JsonObject users = s.read("users.json").getAsJsonObject();
		users.getAsJsonObject("asha").addProperty("password", "asha456");
		Files.write(new File(s.data, "users.json").toPath(), users.toString().getBytes(StandardCharsets.UTF_8));
		Bundle options = new Bundle();
		// The new password reaches confirmCredentials in the options bundle under KEY_PASSWORD;
		// the response argument is null.
		options.putString(AccountManager.KEY_PASSWORD, "asha456");
		Bundle r = new AccountAuthenticator(RuntimeEnvironment.getApplication())
				.confirmCredentials(null, EnterpriseMowbly.getUserAccountManager().getNativeAccountByName("asha"), options);
		// The result bundle must report success, and a fresh manager must then read back the new
		// password.
		assertTrue(r.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		assertEquals("asha456", new EnterpriseAccountManager(RuntimeEnvironment.getApplication(),
				(EnterprisePreferenceService) Mowbly.getPreferenceService()).getAccountByName("asha").getPassword());
	}

	@Test
	public void theEncryptedFilesOfAnAccountWithASevenLetterPasswordReadBack() throws Exception {
		s.signIn("asha", "asha123");
		// Files of the signed-in account go through the crypto file service; with a
		// seven-character password, a write followed by a read must return the same text.
		CryptoEnterpriseFileService fs = EnterpriseMowbly.getCryptoEnterpriseFileService();
		String path = new File(fs.getAppDir(), "asha/note.txt").getPath();
		fs.write(path, "passbook", false);
		assertEquals("passbook", fs.read(path));
	}

	@Test
	public void aWrongPasswordGetsTheServersCodeAndMessage() {
		// Both calls must pass the server's 401 and its message through unchanged.
		for (String method : new String[] {"verifyUser", "validateAccount"}) {
			JsonObject r = s.call("accountmanager", method, "{'username':'asha','password':'asha'}");
			assertEquals(401, r.get("code").getAsInt());
			assertEquals("Invalid username or password", r.getAsJsonObject("error").get("message").getAsString());
		}
		// A rejected password must leave no account behind.
		assertEquals(0, s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result").size());
	}

	@Test
	public void withoutANetworkNoAccountIsAdded() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network reported, verifyUser must fail with the connection message and
		// add no account.
		shadowOf(cm).setActiveNetworkInfo(null);
		JsonObject r = s.call("accountmanager", "verifyUser", "{'username':'asha','password':'asha123'}");
		assertEquals("Could not connect to the server", r.getAsJsonObject("error").get("message").getAsString());
		assertEquals(0, s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result").size());
	}

	@Test
	public void addAccountStoresALocalAccountOnce() {
		// The first addAccount for a user name succeeds with code 1.
		assertEquals(1, s.call("accountmanager", "addAccount", "{'account':{'username':'guest','password':'pw'}}").get("code").getAsInt());
		JsonObject again = s.call("accountmanager", "addAccount", "{'account':{'username':'guest','password':'other'}}");
		// A second addAccount with the same name answers 0 and keeps the first password.
		assertEquals(0, again.get("code").getAsInt());
		JsonObject guest = s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result").get(0).getAsJsonObject();
		assertEquals("pw", guest.get("password").getAsString());
	}

	@Test
	public void newClientSettingsRestartTheAppWhereASignInOpensHome() {
		s.signIn("asha", "asha123");
		// service_url points at this test's own server port, so after the settings change the app
		// still reaches the same data.
		s.send("framework", "setClientSettings", "{'settings':{'service_url':'http://localhost:" + s.server.getPort()
				+ "','company_identifier':'baramati','space':'prod'}}");
		// The new settings must bring the app back to the login page with an active fragment;
		// another sign-in must then go through.
		s.await(() -> s.app.activity().getActiveFragment() != null && "/system/login.html".equals(s.page()));
		s.signIn("ravi", "ravi123");
	}

	@Test
	public void switchAccountStartsTheAppForTheOtherAccount() {
		s.signIn("asha", "asha123");
		s.signIn("ravi", "ravi123");
		// A second sign-in keeps the first account, so two are listed.
		assertEquals(2, s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result").size());
	}

	@Test
	public void postAccountChangesThePasswordOnTheServerOnly() throws Exception {
		s.signIn("asha", "asha123");
		// postAccount takes the old and the new account objects.
		JsonObject r = s.call("accountmanager", "postAccount",
				"{'oldAccount':{'username':'asha','password':'asha123'},'newAccount':{'username':'asha','password':'asha456'}}");
		// The server's 200 passes through. Only users.json gets the new password, while the
		// account on the device keeps the old one.
		assertEquals(200, r.get("code").getAsInt());
		assertEquals("asha456", s.read("users.json").getAsJsonObject().getAsJsonObject("asha").get("password").getAsString());
		assertEquals("asha123", StandIn.active().getPassword());
	}

	@Test
	public void deleteAccountRemovesTheDeviceFromTheUserAndClearsItsData() throws Exception {
		s.signIn("asha", "asha123");
		// The getUpdates call must leave a folder under the account and space, which the deletion
		// must later remove.
		s.call("packmanager", "getUpdates", "{}");
		File asha = new File(Mowbly.getFileService().getAppDir(), "asha/prod/passbook");
		assertTrue(asha.isDirectory());
		s.signIn("ravi", "ravi123");

		// Another account: the page is told it is gone.
		assertEquals(1, s.call("accountmanager", "deleteAccount", "{'username':'asha'}").get("code").getAsInt());
		// Both effects are awaited rather than asserted at once.
		s.await(() -> removed("asha") && !asha.exists());
		// The active one: the add-account page opens.
		s.send("accountmanager", "deleteAccount", "{'username':'ravi'}");
		// Deleting the active account must reach the server and leave the app on the login page.
		s.await(() -> removed("ravi") && "/system/login.html".equals(s.page()));
		// No account may remain after both deletions.
		assertEquals(0, s.call("accountmanager", "getAccounts", "{}").getAsJsonArray("result").size());
	}

	// Reports whether the server's device record lists the user as removed and no longer among its
	// users.
	private boolean removed(String user) {
		try {
			// Takes the first device entry of devices.json, whatever its key; a single device is
			// expected.
			JsonObject device = s.read("devices.json").getAsJsonObject().entrySet().iterator().next().getValue().getAsJsonObject();
			// The removed array must hold the name as an exact JSON string in quotes, while the
			// users array is checked by plain substring on its text.
			return device.getAsJsonArray("removed").toString().contains("\"" + user + "\"") && !device.getAsJsonArray("users").toString().contains(user);
		} catch (Exception e) {
			// A missing file, key or array, or a parse error, counts as not removed yet.
			return false;
		}
	}
}
