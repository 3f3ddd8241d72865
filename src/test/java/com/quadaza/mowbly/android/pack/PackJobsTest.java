/*
 * Signs an account in through StandIn before each test, drives the packmanager calls, and checks
 * the events the home page's script received, the pack list and the installed index.html files
 * under the app directory. The first getUpdates brings the pack bundled for the role and the
 * second the server's packs. installAll runs both and installs or updates each downloaded pack,
 * and the later tests build on it. StandIn is stopped after each test.
 */
package com.quadaza.mowbly.android.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.StandIn;
import com.quadaza.mowbly.android.ui.PageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * asha's packs: the one bundled for her role, then the server's; the home page's script answers
 * the pack events with the calls it makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Scripts.class, StandIn.Authenticating.class})
public class PackJobsTest {

	private StandIn s;

	@Before
	public void signIn() throws Exception {
		s = new StandIn();
		s.signIn("asha", "asha123");
	}

	@After
	public void stop() {
		s.stop();
	}

	@Test
	public void theFirstUpdateInstallsThePacksBundledForTheRole() throws Exception {
		s.call("packmanager", "getUpdates", "{}");
		// After the first update exactly one pack is listed, with status 1, its page text shows it
		// came with the app, and getPackInfo must return the same list.
		JsonArray packs = s.call("packmanager", "getPacks", "{}").getAsJsonArray("result");
		assertEquals(1, packs.size());
		assertEquals(1, packs.get(0).getAsJsonObject().get("status").getAsInt());
		assertEquals("passbook", s.events("UpdatesMetadataAvailable").get(0).getAsJsonArray("result").get(0).getAsJsonObject().get("name").getAsString());
		assertTrue(page("passbook").contains("bundled with the app"));
		assertEquals(packs, s.call("accountmanager", "getPackInfo", "{}").getAsJsonArray("result"));
	}

	@Test
	public void theNextUpdateDownloadsTheServersPacksAndThePageInstallsThem() throws Exception {
		installAll();
		assertTrue(page("passbook").contains("served by the enterprise server"));
		assertTrue(page("statements").contains("served by the enterprise server"));
		for (JsonElement p : s.call("packmanager", "getPacks", "{}").getAsJsonArray("result")) {
			assertEquals(1, p.getAsJsonObject().get("status").getAsInt());
		}
	}

	@Test
	public void aPackTheServerNoLongerListsIsRevoked() throws Exception {
		installAll();
		// Drops the second entry of the server's packs.json, so the next update must report
		// statements with status -1; revoking pack 102 then deletes its folder and leaves one
		// pack.
		JsonArray listed = s.read("packs.json").getAsJsonArray();
		listed.remove(1);
		Files.write(new File(s.data, "packs.json").toPath(), listed.toString().getBytes(StandardCharsets.UTF_8));
		s.call("packmanager", "getUpdates", "{}");
		JsonObject statements = last("UpdatesMetadataAvailable").getAsJsonArray("result").get(1).getAsJsonObject();
		assertEquals(-1, statements.get("status").getAsInt());
		s.call("packmanager", "revokePack", "{'packId':102,'space':'prod'}");
		assertEquals("statements", last("PackRevoked").getAsJsonObject("result").get("name").getAsString());
		assertFalse(new File(Mowbly.getFileService().getAppDir(), "asha/prod/statements").exists());
		assertEquals(1, s.call("packmanager", "getPacks", "{}").getAsJsonArray("result").size());
	}

	@Test
	public void installingAPackReloadsItsOwnPagesOnly() {
		// The home page stays open while passbook is opened and closed with destroy false, which
		// keeps its view cached; the update must drop only that view, and reopening must load the
		// installed copy under the account's prod folder.
		String home = s.app.activity().getActiveFragment().getPage().getName();
		String passbook = "{'name':'passbook','url':'/passbook/index.html','data':'','configuration':{}}";
		s.send("page", "open", passbook);
		s.send("page", "close", "{'destroy':false}");
		s.call("packmanager", "getUpdates", "{}");
		Map<String, PageView> views = s.app.activity().getPageViewsCache();
		assertTrue(views.get(home).getUrl().endsWith("/system/home.html"));
		assertFalse(views.containsKey("passbook"));
		s.send("page", "open", passbook);
		assertTrue(views.get("passbook").getUrl().endsWith("/asha/prod/passbook/index.html"));
	}

	/** The bundled update, then the server's: the new pack and the newer passbook, as the home page installs them. */
	private void installAll() {
		// The server's downloads finish in the background, so await holds until both
		// PackDownloaded events have arrived.
		s.call("packmanager", "getUpdates", "{}");
		s.call("packmanager", "getUpdates", "{}");
		s.await(() -> s.events("PackDownloaded").size() == 2);
		for (JsonObject downloaded : s.events("PackDownloaded")) {
			// A downloaded pack whose result has status 2 goes to installPack and any other status
			// to updatePack, each sent with its _eid; the outcome expected is statements installed
			// and passbook updated.
			JsonObject p = downloaded.getAsJsonObject("result");
			s.call("packmanager", p.get("status").getAsInt() == 2 ? "installPack" : "updatePack",
					"{'packId':" + p.get("_eid") + ",'space':'prod'}");
		}
		assertEquals("statements", last("PackInstalled").getAsJsonObject("result").get("name").getAsString());
		assertEquals("passbook", last("PackUpdated").getAsJsonObject("result").get("name").getAsString());
	}

	private JsonObject last(String event) {
		// The latest event of a name; with none received, get throws an IndexOutOfBoundsException.
		return s.events(event).get(s.events(event).size() - 1);
	}

	private static String page(String pack) throws Exception {
		// Reads a pack's installed index.html from the account's prod folder in the app directory,
		// decoded as UTF-8.
		return new String(Files.readAllBytes(new File(Mowbly.getFileService().getAppDir(), "asha/prod/" + pack + "/index.html").toPath()), StandardCharsets.UTF_8);
	}
}
