/*
 * Each test sets server policies or files through the inherited helpers, starts the app, pauses
 * and resumes it, and then checks what the tasks left behind. The checked results are the policy
 * store, the log database and file, the downloaded and installed system build, analytics and log
 * uploads, cache folders and pin state. Results that arrive after the call that starts them are
 * awaited with waitFor or finishTasks. State is read from the static singletons on Mowbly and
 * EnterpriseMowbly, so each test reads them only after the app has started.
 */
package com.quadaza.mowbly.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PolicyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** The tasks the app runs when it comes to the foreground and goes to the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class TasksTest extends ServedApp {

	@Test
	public void clientPolicyIsFetchedOnceWithinItsFrequencyAndTheRefusalRunsItsObligations() {
		// The client may fetch its policy at most once an hour (3600000 ms, operator min). The
		// listed obligations are what a refused fetch inside that hour must run.
		policy("Policy Manager", "{'update-frequency': {'operator': 'min', 'value': 3600000, 'obligations': [0, 2]}}");
		startAsAsha();
		PolicyStore store = EnterpriseMowbly.getPolicyStore();
		// A Long under requestedAt shows that the fetch on start recorded when it asked.
		assertTrue(store.getClientPolicyAttribute(store.getPolicyManagerPolicy(), "requestedAt") instanceof Long);
		assertEquals(300000L, store.getClientPolicy().getPinPolicy().getConstraint("time_out").getCloudValue());

		// The handler can append while the waitFor lambda below reads the list, so the list must
		// be safe for concurrent use.
		List<String> logged = new CopyOnWriteArrayList<>();
		Logger.addHandler(e -> logged.add(e.getMessage()));
		// This second entry falls inside the hour, so the fetch is refused and the refusal is
		// reported to the server.
		pauseAndResume();
		waitFor("the refusal sent", () -> received("obligations").size() == 1);
		JsonObject refusal = received("obligations").get(0).getAsJsonObject().getAsJsonObject("data");
		assertEquals("PolicyManagerPolicy", refusal.get("policy").getAsString());
		assertEquals("update-frequency", refusal.get("constraint").getAsString());
		waitFor("the refusal logged", () -> logged.toString().contains("Message - Enforcing PolicyManagerPolicy failed"));
	}

	@Test
	public void theEnterpriseLoggerWritesTheDatabaseAndTheFileAtTheLogsPolicyLevel() {
		policy("Logs", "{'level': {'value': 2}}");
		startAsAsha();
		Logger.getLogger().info("Test", "below the level");
		Logger.getLogger().warn("Test", "at the level");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mowbly_logs.db").getPath(), null, 0);
		// group_concat joins every matching row into one string, so this equality also proves that
		// the info entry wrote no row. A second row would add a comma-separated part.
		assertEquals("asha|prod|system|WARN|at the level", DatabaseUtils.stringForQuery(db,
				"SELECT group_concat(username || '|' || space || '|' || pack || '|' || level || '|' || message) FROM logs WHERE tag = 'Test'", null));
		db.close();
		// Each file entry is a JSON object followed by a comma. Removing the trailing comma and
		// wrapping the text in brackets turns the file into one JSON array.
		JsonArray file = JsonParser.parseString("[" + logged().replaceAll(",\\s*$", "") + "]").getAsJsonArray();
		// The last entry is checked because entries written during startup come before it.
		JsonObject last = file.get(file.size() - 1).getAsJsonObject();
		assertEquals("at the level", last.get("message").getAsString());
		assertEquals("asha", last.get("username").getAsString());
		assertFalse(logged().contains("below the level"));
	}

	@Test
	public void systemUpdateDownloadsTheServersSystemWhichTheNextEntryInstallsAndNoneWithinItsFrequency() throws Exception {
		// The policy allows a system update check at most once every 20000 ms.
		policy("System Manager", "{'update-frequency': {'operator': 'min', 'value': 20000, 'obligations': []}}");
		Path assets = new File("src/main/assets/system").toPath();
		// Files.walk yields the root first, and relativize turns it into an empty path, so
		// data/system itself is created first. Folders always come before their contents.
		// Files.copy is called without REPLACE_EXISTING, so it fails if a target already exists.
		try (Stream<Path> files = Files.walk(assets)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, new File(data, "system/" + assets.relativize(p)).toPath());
			}
		}
		// The served system announces build 2, which adds a page the bundled system lacks.
		write("system/v2.html", "<p>2</p>");
		write("system.json", "{'version': '2.0', 'build': 2}");
		app = new AppRunner();
		finishTasks();
		assertEquals(2, EnterpriseMowbly.getSystemManager().getSystem().getDownloadedBuild());

		// The server now offers build 3, but the resume falls inside the 20-second frequency.
		write("system.json", "{'version': '3.0', 'build': 3}");
		pauseAndResume();
		finishTasks();
		// Still 2: no download happened on the resume.
		assertEquals(2, EnterpriseMowbly.getSystemManager().getSystem().getDownloadedBuild());
		// The entry after the first start installed the downloaded build 2.
		assertEquals(2, EnterpriseMowbly.getSystemManager().getSystem().getBuild());
		assertTrue(new File(Mowbly.getFileService().getAppDir(), "system/v2.html").isFile());
		assertEquals("/system/login.html", app.activity().getActiveFragment().getPage().getUrl());
	}

	@Test
	public void loginsLaunchesAndExitsAreCountedThenUploadedAndCleared() throws Exception {
		startAsAsha();
		AnalyticsTracker tracker = EnterpriseMowbly.getAnalyticsTracker();
		UserAccount asha = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		// Pausing on the home page counts as a drop from that page.
		app.controller.pause();
		JSONObject system = tracker.getLaunches(asha, EnterpriseMowbly.getSystemPack());
		assertEquals(1, tracker.getAccountLogins(asha));
		assertEquals(1, system.getInt("no_of_launches"));
		assertEquals(1, system.getJSONObject("pages").getJSONObject(app.activity().getString(R.string.page_home_name)).getInt("drops"));

		app.controller.resume();
		finishTasks();
		JsonArray uploads = received("analytics");
		// The last analytics upload is keyed by username.
		JsonObject sent = uploads.get(uploads.size() - 1).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("asha");
		assertEquals(1, sent.get("no_of_logins").getAsInt());
		// The system pack's launches are filed under key -1 in space prod.
		assertEquals(1, sent.getAsJsonObject("prod").getAsJsonObject("-1").get("no_of_launches").getAsInt());
		// A successful upload resets the stored login count to 0.
		assertEquals(0, tracker.getAccountLogins(asha));
	}

	@Test
	public void logsAreUploadedAndTheFileEmptied() {
		startAsAsha();
		Logger.getLogger().info("Test", "to upload");
		pauseAndResume();
		finishTasks();
		JsonArray uploads = received("logs");
		assertTrue(uploads.get(uploads.size() - 1).toString().contains("to upload"));
		// Once the upload succeeds, the log file is truncated to zero bytes.
		assertEquals(0, Mowbly.getFileService().getLogsFile().length());
	}

	@Test
	public void aLogsUploadTheServerRefusesLeavesTheFile() throws Exception {
		startAsAsha();
		int uploads = received("logs").size();
		// Overwriting the log file with text that is not JSON makes the next upload fail.
		Files.write(Mowbly.getFileService().getLogsFile().toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		pauseAndResume();
		finishTasks();
		// The count is unchanged, so no logs upload reached the server. The file still begins with
		// its old text.
		assertEquals(uploads, received("logs").size());
		assertTrue(logged().startsWith("not json"));
	}

	@Test
	public void cacheIsClearedEachStartWithNoFrequencySet() {
		File cached = new File(Mowbly.getFileService().getDocumentsDir(2), "cached");
		// mkdirs returns true only when the folder did not already exist. The second call
		// therefore proves that the start deleted it.
		assertTrue(cached.mkdirs());
		app = new AppRunner();
		finishTasks();
		assertTrue(cached.mkdirs());
		pauseAndResume();
		finishTasks();
		// With no cache-clear-frequency policy, every start clears the cache, including the
		// resume.
		assertFalse(cached.exists());
	}

	@Test
	public void cacheIsClearedOnceWithinItsFrequency() {
		// The cache may be cleared at most once an hour.
		policy("File", "{'cache-clear-frequency': {'operator': 'min', 'value': 3600000, 'obligations': []}}");
		File cached = new File(Mowbly.getFileService().getDocumentsDir(2), "cached");
		assertTrue(cached.mkdirs());
		app = new AppRunner();
		finishTasks();
		assertFalse(cached.exists());
		assertTrue(cached.mkdirs());
		pauseAndResume();
		finishTasks();
		// The resume falls inside the hour, so the folder made after the first start survives.
		assertTrue(cached.exists());
	}

	@Test
	public void anOfflinePinBlockIsSynchronisedOnTheNextForeground() {
		// A single allowed attempt and offline pin checks make one wrong pin enough to block the
		// account offline.
		policy("Pinmanager", "{'max_attempts': {'operator': 'max', 'value': 1, 'obligations': []},"
				+ " 'use_pin_offline': {'operator': 'equal', 'value': true, 'obligations': []}}");
		startAsAsha();
		call("accountmanager", "verifyPin", "{'pin': '0000'}");
		EnterprisePreferenceService preferences = (EnterprisePreferenceService) Mowbly.getPreferenceService();
		assertTrue(preferences.getOfflinePinBlockStatus());

		pauseAndResume();
		finishTasks();
		// The foreground sync wrote the block into the server's users.json and then cleared the
		// local flag.
		assertEquals(3, read("users.json").getAsJsonObject().getAsJsonObject("asha").getAsJsonObject("pin").get("status").getAsInt());
		assertFalse(preferences.getOfflinePinBlockStatus());
	}

	@Test
	public void pausingStampsThePinTimeout() {
		startAsAsha();
		long before = System.currentTimeMillis();
		app.controller.pause();
		// Pausing writes the current time, so the stamp can't be earlier than the time read just
		// before the pause.
		assertTrue(((EnterprisePreferenceService) Mowbly.getPreferenceService()).getPinPolicyTimeStamp() >= before);
	}

	/**
	 * Reads the whole log file as UTF-8. IOException is rethrown unchecked, so tests that declare
	 * no exceptions can call this.
	 */
	private static String logged() {
		try {
			return new String(Files.readAllBytes(Mowbly.getFileService().getLogsFile().toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
