package com.quadaza.mowbly.android.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.StandIn;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Features called from a pack's page, under the policy the server gives the pack: asha signs in,
 * the pack manager installs the server's "statements" pack with its policy, and the page opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.Scripts.class, StandIn.Authenticating.class })
public class FeaturePolicyTest {

	private static final String REFUSE = "{'operator': 'equal', 'value': false, 'obligations': [2]}";

	private StandIn s;
	private HttpServer web;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<String> warnings = new CopyOnWriteArrayList<>();

	@Before
	public void openThePackPage() throws Exception {
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", this::echo);
		web.start();
		s = new StandIn();
		JsonArray packs = s.read("packs.json").getAsJsonArray();
		packs.get(1).getAsJsonObject().add("policy", JsonParser.parseString(("{'_modifiedon': 1, 'features': {"
				+ "'Files': {'write_access': " + REFUSE + "}, 'Database': {'database_access': " + REFUSE + "},"
				+ " 'Camera': {'camera_access': " + REFUSE + "}, 'Contacts': {'delete_contact': " + REFUSE + "},"
				+ " 'Message': {'allow_sms': " + REFUSE + "}, 'Http': {'whitelisted_urls': {'operator': 'in',"
				+ " 'value': ['localhost:" + web.getAddress().getPort() + "'], 'obligations': [2]}}}}").replace('\'', '"')));
		Files.write(new File(s.data, "packs.json").toPath(), packs.toString().getBytes(StandardCharsets.UTF_8));
		s.signIn("asha", "asha123");
		// The first update installs the packs bundled for her role, the next downloads the server's.
		s.call("packmanager", "getUpdates", "{}");
		s.call("packmanager", "getUpdates", "{}");
		s.await(() -> s.events("PackDownloaded").size() == 2);
		s.call("packmanager", "installPack", "{'packId': 102, 'space': 'prod'}");
		s.call("page", "open", "{'name': 'statements', 'url': '/statements/index.html', 'data': '{}', 'configuration': {}}");
		s.await(() -> "/statements/index.html".equals(s.page()));
		Logger.addHandler(e -> {
			if (e.getLevel() == Level.WARN) {
				warnings.add(e.getMessage());
			}
		});
	}

	@After
	public void stop() {
		Logger.removeHandlers();
		s.stop();
		web.stop(0);
	}

	/** Answers what it got: method, query, the X-User header, content type and body. */
	private void echo(HttpExchange ex) throws IOException {
		JsonObject got = new JsonObject();
		got.addProperty("method", ex.getRequestMethod());
		got.addProperty("query", ex.getRequestURI().getRawQuery());
		got.addProperty("user", ex.getRequestHeaders().getFirst("X-User"));
		got.addProperty("type", ex.getRequestHeaders().getFirst("Content-Type"));
		got.addProperty("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		requests.add(got.toString());
		byte[] body = got.toString().getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The request's answer; its data as JSON unless it went to a file. */
	private JsonObject request(String options) {
		JsonObject response = s.call("http", "request", "{'options': {'url': 'http://localhost:" + web.getAddress().getPort()
				+ "/echo" + options + ", 'withCredentials': true, 'replaceInUrl': true, 'replaceInBody': true, 'replaceInHeaders': ['X-User']}}");
		assertEquals(response.toString(), 1, response.get("code").getAsInt());
		JsonObject result = response.getAsJsonObject("result");
		assertEquals(200, result.get("status").getAsInt());
		return result.has("data") ? JsonParser.parseString(result.get("data").getAsString()).getAsJsonObject() : result;
	}

	@Test
	public void httpRequestsWithTheUserPutInUrlHeadersParamsAndBody() throws Exception {
		JsonObject got = request("?u=$m__username__$m', 'type': 'GET', 'params': {'a': '1'}, 'headers': {'X-User': 'id $m__username__$m'}");
		assertEquals("GET", got.get("method").getAsString());
		assertEquals("u=asha&a=1", got.get("query").getAsString());
		assertEquals("id asha", got.get("user").getAsString());

		got = request("', 'type': 'POST', 'params': {'p': '$m__username__$m', 'q': 'x y'}");
		assertEquals("POST", got.get("method").getAsString());
		assertEquals("p=asha&q=x+y", got.get("body").getAsString());

		got = request("', 'type': 'POST', 'params': {'a': '1'}, 'data': '{\\'u\\': \\'$m__username__$m\\'}', 'contentType': 'application/json'");
		assertEquals("a=1", got.get("query").getAsString());
		assertTrue(got.get("type").getAsString().startsWith("application/json"));
		assertEquals("{'u': 'asha'}".replace('\'', '"'), got.get("body").getAsString());

		String path = request("', 'type': 'GET', 'filePath': {'path': 'dl/echo.json', 'level': 0}").get("path").getAsString();
		String root = s.call("file", "getRootDirectory", "{'path': '/', 'options': {'level': 0}}").get("result").getAsString();
		assertEquals(root + "/dl/echo.json", path);
		assertEquals(requests.get(3), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void httpRequestsWithReplaceOptionsLeftOut() {
		String options = "{'options': {'url': 'http://localhost:" + web.getAddress().getPort()
				+ "/echo?u=$m__username__$m', 'withCredentials': true, 'replaceInUrl': true";
		JsonObject response = s.call("http", "request", options + "}}");
		assertEquals(response.toString(), 1, response.get("code").getAsInt());
		assertTrue(requests.get(0), requests.get(0).contains("\"query\":\"u=asha\""));
		response = s.call("http", "request", options + ", 'replaceInBody': false, 'replaceInHeaders': ['X-User'], 'headers': {'Accept': 'text/plain'}}}");
		assertEquals(response.toString(), 1, response.get("code").getAsInt());
	}

	@Test
	public void eachPolicyRefusesOnThePackPage() {
		String root = s.call("file", "getRootDirectory", "{'path': '/', 'options': {'level': 0}}").get("result").getAsString();
		refused("FilesPolicy", "file", "write", "{'path': 'a.txt', 'fileContent': 'x', 'mode': false, 'options': {'level': 0}}");
		assertFalse(new File(root, "a.txt").exists());
		refused("DatabasePolicy", "database", "openDatabase", "{'name': 't.db', 'storageLevel': 0, 'version': 1}");
		assertFalse(new File(root, "t.db").exists());
		refused("HttpPolicy", "http", "request", "{'options': {'url': 'http://127.0.0.1:" + web.getAddress().getPort() + "/echo'}}");
		assertTrue(requests.isEmpty());
		refused("CameraPolicy", "camera", "getPicture", "{'source': 1, 'options': {}}");
		assertNull(shadowOf(s.app.activity()).getNextStartedActivityForResult());
		refused("ContactsPolicy", "contacts", "deleteContact", "{'id': '1'}");
		refused("MessagePolicy", "message", "sendText", "{'to': ['98450'], 'message': 'Hi', 'quiet': true}");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	/** Calls from the page; the policy's log obligation reports the refusal, and the page gets no answer. */
	private void refused(String policy, String feature, String method, String args) {
		String cb = "refused-" + method;
		Mowbly.getFeatureBinder().invoke(feature, method, args.replace('\'', '"'), cb, "statements");
		s.await(() -> warnings.stream().anyMatch(w -> w.startsWith("Message - Enforcing " + policy + " for ")));
		AppRunner.idle();
		for (String script : new ArrayList<>(AppHost.Scripts.run)) {
			assertFalse(script, script.contains("'" + cb + "'"));
		}
	}
}
