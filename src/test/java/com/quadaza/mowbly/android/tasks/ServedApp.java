/*
 * Gives each test a new process state and a running EnterpriseServer over a fresh copy of the
 * server data, stopped after the test. Subclasses start the app with startAsAsha or an AppRunner,
 * call features through call, and wait with finishTasks and waitFor. policy, received, read and
 * write work on the data copy, so a test can change what the server sends or check what it got.
 */
package com.quadaza.mowbly.android.tasks;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.accounts.StandIn;
import com.quadaza.mowbly.stub.EnterpriseServer;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The app pointed at a work copy of the enterprise server stand-in, which a test may change before
 * it starts the app.
 */
public abstract class ServedApp {

	protected File data;
	protected EnterpriseServer server;
	protected AppRunner app;

	@Before
	public void serve() throws Exception {
		AppHost.newProcess();
		data = EnterpriseServer.copyOf(new File("stubs/server/data"));
		startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	protected void startServer() throws Exception {
		// A new server replaces the field over the same data, so a test may stop and restart it;
		// stop ends only the one started last.
		server = StandIn.serve(data);
	}

	/** Starts the app and signs asha in from the add-account page, as its script does. */
	protected void startAsAsha() {
		app = new AppRunner();
		// Startup's background tasks finish before the sign-in, and runStartedActivities runs what
		// the switch started.
		finishTasks();
		call("accountmanager", "verifyUser", "{'username':'asha','password':'asha123'}");
		call("accountmanager", "switchAccount", "{'username':'asha'}");
		app.runStartedActivities();
	}

	/** The callback script of a page call (quotes may be written as '). */
	protected String call(String feature, String method, String args) {
		// AppHost.call returns an array whose second element is the callback script.
		return AppHost.call(app, feature, method, args.replace('\'', '"'))[1];
	}

	/** The app goes to the background and comes back: background then foreground tasks. */
	protected void pauseAndResume() {
		app.controller.pause().resume();
		app.runStartedActivities();
	}

	/** Waits until the background tasks queued so far have run: AsyncTasks run one at a time. */
	protected static void finishTasks() {
		// The latch runs on AsyncTask's serial executor only after every task queued before it, so
		// a zero count means those tasks have run.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor("background tasks", () -> done.getCount() == 0);
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to fifteen seconds, idling the app between checks, then asserts once more
		// so a timeout fails with the text given.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			AppRunner.idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** A section of the client policy the server sends. */
	protected void policy(String section, String json) {
		JsonObject policy = read("policy.json").getAsJsonObject();
		// JsonObject.add replaces a section of the same name, and the rest of policy.json is
		// written back unchanged.
		policy.add(section, JsonParser.parseString(json.replace('\'', '"')));
		write("policy.json", policy.toString());
	}

	/** What the server received of a kind (analytics, logs, obligations), or an empty list. */
	protected JsonArray received(String kind) {
		String name = "received/" + kind + ".json";
		// A kind the server never received has no file, hence the empty array.
		return new File(data, name).isFile() ? read(name).getAsJsonArray() : new JsonArray();
	}

	protected JsonElement read(String name) {
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Wrapped as unchecked so read and write can be used inside lambdas such as waitFor
			// conditions.
			throw new UncheckedIOException(e);
		}
	}

	protected void write(String name, String json) {
		try {
			Files.write(new File(data, name).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
