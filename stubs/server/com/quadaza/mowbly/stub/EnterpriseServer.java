/*
 * Stand-in for the Mowbly enterprise server, for development and tests only. It serves the actions
 * service/ApiService sends on /wsvc, /mobiledata and /userservice from a data folder (users.json,
 * packs.json + packs/<name>/, policy.json, optional system.json + system/) and keeps what it receives
 * there (users.json, devices.json, notifications.json, received/<kind>.json).
 */
package com.quadaza.mowbly.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EnterpriseServer {

	public static final int DEFAULT_PORT = 8095;
	private static final String WSVC = " verifyuser changepassword packsbyuser getpackzip library getclientpolicy synchronizeuser ";
	private static final String MOBILEDATA = " receiveobligations receiveanalytics removedevicefromuser receivelogs registerdevice pushnotificationsacknowledgement userpushnotification getnotificationsbyusername ";
	private static final String USERSERVICE = " verifypin synchronizepin createpin resetpin ";
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

	private final File dataDir;
	private final int port;
	private HttpServer server;

	public EnterpriseServer(File dataDir, int port) {
		this.dataDir = dataDir;
		this.port = port;
	}

	/** Port from the system property mowbly.server.port, else 8095. */
	public EnterpriseServer(File dataDir) {
		this(dataDir, Integer.getInteger("mowbly.server.port", DEFAULT_PORT));
	}

	public EnterpriseServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String path : new String[] { "/wsvc", "/mobiledata", "/userservice" }) {
			server.createContext(path, this::handle);
		}
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The bound port (useful when started with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Arguments: [data folder] [port]. Without a folder, a work copy of stubs/server/data is used. */
	public static void main(String[] args) throws IOException {
		File dir = args.length > 0 ? new File(args[0]) : copyOf(new File("stubs/server/data"));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("mowbly.server.port", DEFAULT_PORT);
		EnterpriseServer s = new EnterpriseServer(dir, port).start();
		System.out.println("Enterprise server stand-in on http://127.0.0.1:" + s.getPort() + " data " + dir.getAbsolutePath());
	}

	/** A fresh work copy of a data folder, so that what the server writes stays out of it. */
	public static File copyOf(File data) throws IOException {
		Path src = data.toPath(), work = Files.createTempDirectory("mowbly-stub-server");
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, work.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return work.toFile();
	}

	// ---- transport ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> f = new HashMap<String, String>();
			parseUrlencoded(ex.getRequestURI().getRawQuery(), f);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			ct = ct == null ? "" : ct;
			if (ct.startsWith("application/x-www-form-urlencoded")) {
				parseUrlencoded(new String(body, StandardCharsets.UTF_8), f);
			} else if (ct.startsWith("multipart/form-data")) {
				parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), f);
			}
			String a = f.get("a");
			String list = ex.getHttpContext().getPath().equals("/wsvc") ? WSVC
					: ex.getHttpContext().getPath().equals("/mobiledata") ? MOBILEDATA : USERSERVICE;
			if (a == null || !list.contains(" " + a + " ")) {
				reply(ex, answer(400, "Unknown action " + a + " on " + ex.getHttpContext().getPath()));
			} else {
				JsonObject r = act(ex, a, f, new String(body, charset(ct)));
				if (r != null) {
					reply(ex, r);
				}
			}
		} catch (RuntimeException | IOException e) {
			reply(ex, answer(500, "Server error: " + e));
		} finally {
			ex.close();
		}
	}

	private static void parseUrlencoded(String s, Map<String, String> f) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> f) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			String head = part.substring(0, h), value = part.substring(h + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				f.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), charset(head)));
			}
		}
	}

	private static Charset charset(String header) {
		Matcher m = Pattern.compile("charset=([\\w.-]+)").matcher(header);
		return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
	}

	private static void reply(HttpExchange ex, JsonObject r) throws IOException {
		byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}

	private static JsonObject answer(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		return o;
	}

	private static JsonObject ok(String key, JsonElement value) {
		JsonObject o = answer(103, "Success");
		if (key != null) {
			o.add(key, value);
		}
		return o;
	}

	// ---- actions ----

	private JsonObject act(HttpExchange ex, String a, Map<String, String> f, String body) throws IOException {
		long now = System.currentTimeMillis();
		String deviceId = String.valueOf(f.get("deviceid"));
		switch (a) {
		case "library":
			return library(ex, f);
		case "getclientpolicy": {
			File pf = new File(dataDir, "policy.json");
			if (pf.lastModified() <= Long.parseLong(f.getOrDefault("_lastdate", "-1"))) {
				return answer(104, "Policy unchanged");
			}
			JsonObject r = ok("policy", read("policy.json", null));
			r.addProperty("current_time", now);
			return r;
		}
		case "receiveobligations":
			return record("obligations", f, JsonParser.parseString(f.get("o")));
		case "receiveanalytics":
			return record("analytics", f, JsonParser.parseString(body));
		case "receivelogs": {
			String logs = body.trim();
			if (logs.endsWith(",")) {
				logs = logs.substring(0, logs.length() - 1);
			}
			return record("logs", f, JsonParser.parseString("[" + logs + "]"));
		}
		case "registerdevice":
			updateDevice(deviceId, d -> {
				d.add("client", JsonParser.parseString(f.getOrDefault("client", "null")));
				d.addProperty("registrationid", f.get("registrationid"));
				d.addProperty("registeredon", now);
			});
			return ok(null, null);
		}
		String uname = f.get("uname");
		JsonObject users = read("users.json", new JsonObject()).getAsJsonObject();
		JsonObject user = uname != null && users.has(uname) ? users.getAsJsonObject(uname) : null;
		if (user == null || !user.get("password").getAsString().equals(f.get("pwd"))) {
			return answer(401, "Invalid username or password");
		}
		JsonObject pin = user.getAsJsonObject("pin");
		switch (a) {
		case "verifyuser":
			updateDevice(deviceId, d -> {
				d.add("client", JsonParser.parseString(f.getOrDefault("client", "null")));
				d.getAsJsonArray("users").remove(new JsonPrimitive(uname));
				d.getAsJsonArray("users").add(uname);
			});
			return ok("data", userData(user));
		case "synchronizeuser":
			return ok("data", userData(user));
		case "changepassword":
			if (f.getOrDefault("npwd", "").isEmpty()) {
				return answer(400, "New password is empty");
			}
			user.addProperty("password", f.get("npwd"));
			write("users.json", users);
			return answer(103, "Password changed");
		case "packsbyuser": {
			JsonArray data = new JsonArray();
			for (JsonElement p : userPacks(user, f.get("space"))) {
				JsonObject copy = p.getAsJsonObject().deepCopy();
				copy.remove("roles");
				data.add(copy);
			}
			return ok("data", data);
		}
		case "getpackzip":
			for (JsonElement p : userPacks(user, f.get("space"))) {
				if (p.getAsJsonObject().get("_eid").getAsString().equals(f.get("pid"))) {
					File dir = new File(dataDir, "packs/" + folderName(p.getAsJsonObject()));
					if (!dir.isDirectory()) {
						return answer(404, "Pack files missing on server");
					}
					zip(ex, dir);
					return null;
				}
			}
			return answer(404, "No pack " + f.get("pid") + " for " + uname);
		case "removedevicefromuser":
			updateDevice(deviceId, d -> {
				d.getAsJsonArray("users").remove(new JsonPrimitive(uname));
				JsonObject removal = new JsonObject();
				removal.addProperty("username", uname);
				removal.addProperty("removedon", now);
				d.getAsJsonArray("removed").add(removal);
			});
			return ok(null, null);
		case "userpushnotification": {
			JsonArray inbox = read("notifications.json", new JsonArray()).getAsJsonArray();
			for (JsonElement e : JsonParser.parseString(f.get("notifications")).getAsJsonArray()) {
				JsonObject n = e.getAsJsonObject();
				Set<String> targets = new LinkedHashSet<String>();
				for (String u : str(n, "us").split(",")) {
					if (users.has(u.trim())) {
						targets.add(u.trim());
					}
				}
				for (String r : str(n, "rs").split(",")) {
					for (String u : users.keySet()) {
						if (!r.trim().isEmpty() && roles(users.getAsJsonObject(u)).contains(new JsonPrimitive(r.trim()))) {
							targets.add(u);
						}
					}
				}
				if (str(n, "us").isEmpty() && str(n, "rs").isEmpty()) {
					targets.add(str(n, "u"));
				}
				JsonElement packId = JsonNull.INSTANCE;
				for (JsonElement p : read("packs.json", new JsonArray()).getAsJsonArray()) {
					if (folderName(p.getAsJsonObject()).equals(str(n, "p"))) {
						packId = p.getAsJsonObject().get("_eid");
					}
				}
				for (String t : targets) {
					JsonObject m = new JsonObject();
					m.addProperty("id", inbox.size() + 1);
					m.add("a", n.has("a") ? n.get("a") : new JsonPrimitive(0));
					m.addProperty("u", t);
					m.add("s", n.has("s") ? n.get("s") : JsonNull.INSTANCE);
					m.add("p", packId);
					for (String k : new String[] { "d", "t", "m" }) {
						m.add(k, n.has(k) ? n.get(k) : JsonNull.INSTANCE);
					}
					m.addProperty("from", uname);
					m.addProperty("senton", now);
					m.add("acknowledgedon", JsonNull.INSTANCE);
					inbox.add(m);
				}
			}
			write("notifications.json", inbox);
			return ok(null, null);
		}
		case "getnotificationsbyusername": {
			JsonArray data = new JsonArray();
			for (JsonElement e : read("notifications.json", new JsonArray()).getAsJsonArray()) {
				JsonObject m = e.getAsJsonObject();
				if (m.get("u").getAsString().equals(uname) && m.get("acknowledgedon").isJsonNull()) {
					JsonObject copy = new JsonObject();
					for (String k : new String[] { "id", "a", "u", "s", "p", "d", "t", "m" }) {
						copy.add(k, m.get(k));
					}
					data.add(copy);
				}
			}
			return ok("data", data);
		}
		case "pushnotificationsacknowledgement": {
			JsonArray ids = JsonParser.parseString(f.getOrDefault("ids", "[]")).getAsJsonArray();
			JsonArray inbox = read("notifications.json", new JsonArray()).getAsJsonArray();
			for (JsonElement e : inbox) {
				JsonObject m = e.getAsJsonObject();
				if (m.get("u").getAsString().equals(uname) && ids.contains(m.get("id"))) {
					m.addProperty("acknowledgedon", now);
				}
			}
			write("notifications.json", inbox);
			return ok(null, null);
		}
		case "verifypin": {
			if (pin == null) {
				return answer(404, "No PIN set for " + uname);
			}
			if (pin.get("status").getAsInt() != 1) {
				return answer(530, "PIN is blocked");
			}
			if (pin.get("pin").getAsString().equals(f.get("pin"))) {
				pin.addProperty("attempts", 0);
				write("users.json", users);
				return answer(103, "PIN verified");
			}
			int attempts = pin.get("attempts").getAsInt() + 1;
			int max = read("policy.json", null).getAsJsonObject().getAsJsonObject("Pinmanager")
					.getAsJsonObject("max_attempts").get("value").getAsInt();
			pin.addProperty("attempts", attempts);
			if (attempts >= max) {
				pin.addProperty("status", 2);
			}
			write("users.json", users);
			return answer(529, "Invalid PIN, " + Math.max(0, max - attempts) + " attempts left");
		}
		case "synchronizepin":
			setPin(user, f.get("pin"), pin == null ? 0 : pin.get("attempts").getAsInt(), Integer.parseInt(f.get("status")));
			write("users.json", users);
			return answer(103, "PIN synchronized");
		default: // createpin, resetpin
			String value = f.getOrDefault(a.equals("createpin") ? "pin" : "newpin", "");
			if (value.isEmpty()) {
				return answer(400, "PIN is empty");
			}
			setPin(user, value, 0, 1);
			write("users.json", users);
			return answer(103, "PIN saved");
		}
	}

	private static void setPin(JsonObject user, String value, int attempts, int status) {
		JsonObject pin = new JsonObject();
		pin.addProperty("pin", value);
		pin.addProperty("attempts", attempts);
		pin.addProperty("status", status);
		user.add("pin", pin);
	}

	private static JsonArray roles(JsonObject user) {
		return user.has("roles") ? user.getAsJsonArray("roles") : new JsonArray();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonElement opt(JsonObject o, String key) {
		return o.has(key) ? o.get(key) : JsonNull.INSTANCE;
	}

	/** The verifyuser/synchronizeuser "data" object (read by UserAccount). */
	private static JsonObject userData(JsonObject user) {
		JsonObject users = new JsonObject(), meta = new JsonObject(), profile = new JsonObject(), data = new JsonObject();
		users.add("fname", opt(user, "fname"));
		users.add("lname", opt(user, "lname"));
		users.add("customproperties", opt(user, "customproperties"));
		users.add("roles", roles(user));
		meta.add("custommeta", opt(user, "custommeta"));
		meta.addProperty("email", str(user, "email"));
		meta.addProperty("systemrole", user.has("systemrole") ? user.get("systemrole").getAsInt() : 2);
		meta.addProperty("status", user.has("status") ? user.get("status").getAsInt() : 1);
		for (String k : new String[] { "aboutme", "occupation", "country", "city" }) {
			profile.add(k, opt(user, k));
		}
		data.add("users", users);
		data.add("usersmeta", meta);
		data.add("userprofiles", profile);
		if (user.has("pin")) {
			data.add("pin", user.get("pin"));
		}
		return data;
	}

	/** Packs of the client space whose roles meet the user's (a pack without roles is for everyone). */
	private JsonArray userPacks(JsonObject user, String space) throws IOException {
		JsonArray result = new JsonArray();
		JsonArray roles = roles(user);
		for (JsonElement e : read("packs.json", new JsonArray()).getAsJsonArray()) {
			JsonObject p = e.getAsJsonObject();
			boolean allowed = !p.has("roles");
			for (JsonElement r : p.has("roles") ? p.getAsJsonArray("roles") : new JsonArray()) {
				allowed |= roles.contains(r);
			}
			if (allowed && (space == null || space.equals(str(p, "space")))) {
				File dir = new File(dataDir, "packs/" + folderName(p));
				if (!p.has("_modifiedon")) {
					p.addProperty("_modifiedon", newest(dir));
				}
				if (!p.has("_createdon")) {
					p.addProperty("_createdon", p.get("_modifiedon").getAsLong());
				}
				result.add(p);
			}
		}
		return result;
	}

	private static String folderName(JsonObject pack) {
		String name = pack.get("name").getAsString();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private JsonObject library(HttpExchange ex, Map<String, String> f) throws IOException {
		File dir = new File(dataDir, "system");
		if (!dir.isDirectory()) {
			return answer(404, "No system library on this server");
		}
		JsonObject meta = read("system.json", new JsonObject()).getAsJsonObject();
		long build = meta.has("build") ? meta.get("build").getAsLong() : 1;
		if (build <= Long.parseLong(f.getOrDefault("build", "0"))) {
			return answer(104, "System is up to date");
		}
		ex.getResponseHeaders().set("Mowbly-version", meta.has("version") ? meta.get("version").getAsString() : String.valueOf(build));
		ex.getResponseHeaders().set("Mowbly-build", String.valueOf(build));
		ex.getResponseHeaders().set("Mowbly-_modifiedon", String.valueOf(newest(dir)));
		zip(ex, dir);
		return null;
	}

	private static long newest(File dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
		}
	}

	/** Streams dir's contents (not dir itself) as a zip. */
	private static void zip(HttpExchange ex, File dir) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, 0);
		Path root = dir.toPath();
		try (ZipOutputStream zos = new ZipOutputStream(ex.getResponseBody()); Stream<Path> s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s.sorted()::iterator) {
				if (p.equals(root)) {
					continue;
				}
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				zos.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
				if (!Files.isDirectory(p)) {
					Files.copy(p, zos);
				}
				zos.closeEntry();
			}
		}
	}

	/** devices.json: per device id its client info, registration id, users signed in and removed. */
	private void updateDevice(String deviceId, Consumer<JsonObject> change) throws IOException {
		JsonObject devices = read("devices.json", new JsonObject()).getAsJsonObject();
		if (!devices.has(deviceId)) {
			JsonObject d = new JsonObject();
			d.add("users", new JsonArray());
			d.add("removed", new JsonArray());
			devices.add(deviceId, d);
		}
		change.accept(devices.getAsJsonObject(deviceId));
		write("devices.json", devices);
	}

	/** Appends what a device sent to received/<kind>.json. */
	private JsonObject record(String kind, Map<String, String> f, JsonElement payload) throws IOException {
		JsonArray list = read("received/" + kind + ".json", new JsonArray()).getAsJsonArray();
		JsonObject entry = new JsonObject();
		entry.addProperty("receivedon", System.currentTimeMillis());
		for (String k : new String[] { "deviceid", "identifier", "space" }) {
			entry.addProperty(k, f.get(k));
		}
		entry.add("data", payload);
		list.add(entry);
		write("received/" + kind + ".json", list);
		return ok(null, null);
	}

	private JsonElement read(String name, JsonElement absent) throws IOException {
		File file = new File(dataDir, name);
		if (!file.exists()) {
			return absent;
		}
		return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void write(String name, JsonElement json) throws IOException {
		File file = new File(dataDir, name);
		file.getParentFile().mkdirs();
		try (OutputStream os = Files.newOutputStream(file.toPath())) {
			os.write(gson.toJson(json).getBytes(StandardCharsets.UTF_8));
		}
	}
}
