/*
 * Test harness that copies the EnterpriseServer data folder, serves it on a free port, points the
 * app's client settings at it and then drives an AppRunner the way page scripts do. Feature calls
 * go through AppHost.call, and their return value or callback script is turned back into JSON.
 * Page events are read back out of the scripts that AppHost.Scripts recorded. await() is the only
 * method that advances the app, so any step whose effect arrives later has to be followed by an
 * await on its visible result.
 */
package com.quadaza.mowbly.android.accounts;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.stub.EnterpriseServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app started against a fresh copy of the enterprise server stand-in, with pages called as
 * their scripts do; for tests run with AppHost.Scripts and Authenticating as shadows.
 */
public class StandIn {

	/**
	 * A per-instance copy, so tests that rewrite policy.json or users.json never touch
	 * stubs/server/data.
	 */
	public final File data;
	public final EnterpriseServer server;
	/**
	 * Not final because restart() replaces it with a new runner.
	 */
	public AppRunner app;

	public StandIn() throws IOException {
		data = EnterpriseServer.copyOf(new File("stubs/server/data"));
		// The server is started and the client settings are written before the AppRunner is built,
		// and the recorded scripts are cleared, so events() only sees scripts from this app.
		server = serve(data);
		AppHost.Scripts.run.clear();
		app = new AppRunner();
	}

	/** Starts the server stand-in on the data folder and points the app's client settings at it. */
	public static EnterpriseServer serve(File data) throws IOException {
		// Port 0 makes the system pick a free port; getPort reads back the one actually bound.
		EnterpriseServer server = new EnterpriseServer(data, 0).start();
		JsonObject settings = new JsonObject();
		settings.addProperty("service_url", "http://localhost:" + server.getPort());
		settings.addProperty("company_identifier", "baramati");
		settings.addProperty("space", "prod");
		((EnterprisePreferenceService) Mowbly.getPreferenceService()).setClientSettings(settings);
		return server;
	}

	/** A page call with 'quoted' JSON arguments: its return value, else the callback the page gets. */
	public JsonObject call(String feature, String method, String args) {
		// Single quotes become double quotes so tests can write JSON inside Java strings; a quote
		// inside a value is swapped too.
		String[] r = AppHost.call(app, feature, method, args.replace('\'', '"'));
		// r[0] is a direct return value and r[1] is the callback script. From the callback, the
		// text between the first ", " and the last ", " is kept, so cb(id, {...}, x) yields {...},
		// provided the leading and trailing arguments contain no ", ".
		String json = r[0] != null ? r[0] : r[1] == null ? null : r[1].substring(r[1].indexOf(", ") + 2, r[1].lastIndexOf(", "));
		// Null when the call neither returned a value nor produced a callback.
		return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
	}

	/** A page call whose answer does not come back as a callback. */
	public void send(String feature, String method, String args) {
		// No callback is passed; the call is attributed to the active page by its name.
		Mowbly.getFeatureBinder().invoke(feature, method, args.replace('\'', '"'), null,
				app.activity().getActiveFragment().getPage().getName());
	}

	/** The responses of the pack event the pages received, in order. */
	public List<JsonObject> events(String name) {
		List<JsonObject> events = new ArrayList<>();
		String prefix = "__mowbly__.Shell.PackManager.on" + name + "(";
		// Loops over a copy, so the recorded list is not iterated while it may be appended to.
		for (String script : new ArrayList<>(AppHost.Scripts.run)) {
			if (script.startsWith(prefix)) {
				// Drops the prefix and the last two characters, the closing ");", so
				// onPackDownloaded({"a":1}); yields {"a":1}.
				events.add(JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject());
			}
		}
		return events;
	}

	public String page() {
		return app.activity().getActiveFragment().getPage().getUrl();
	}

	public static UserAccount active() {
		return EnterpriseMowbly.getUserAccountManager().getActiveAccount();
	}

	/** What the login page does: verifyUser, then switchAccount. */
	public void signIn(String user, String password) {
		JsonObject r = call("accountmanager", "verifyUser", "{'username':'" + user + "','password':'" + password + "'}");
		// verifyUser reports success as code 1; the whole response is the failure message.
		assertEquals(r.toString(), 1, r.get("code").getAsInt());
		use(user);
	}

	/** switchAccount, which starts the app anew for the account: until its home page shows. */
	public void use(String user) {
		// switchAccount starts the app anew, so waiting for a different fragment keeps the old
		// home page from satisfying the await.
		Object before = app.activity().getActiveFragment();
		send("accountmanager", "switchAccount", "{'username':'" + user + "'}");
		await(() -> app.activity().getActiveFragment() != before && "/system/home.html".equals(page())
				&& user.equals(active().getUsername()));
	}

	/** The app started again. */
	public void restart() {
		// The old activity is taken through its full teardown before a fresh runner replaces it.
		app.controller.pause().stop().destroy();
		app = new AppRunner();
	}

	/** Runs the app until the condition holds; fails after ten seconds. */
	public void await(BooleanSupplier condition) {
		// A wall-clock deadline of ten seconds from the first check.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; page " + page());
			}
			// Each pass runs the app's pending work before the condition is checked again.
			app.runStartedActivities();
		}
	}

	public JsonElement read(String file) throws IOException {
		// Read from the data folder on each call, so it reflects whatever the server has written
		// since.
		return JsonParser.parseString(new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8));
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Android's AccountManager asks the authenticator the app's AccountAuthenticatorService hands
	 * out for each token (when it declares customTokens); Robolectric's only reads its token cache.
	 * This one asks the service, and answers the callback on the main looper.
	 */
	@Implements(AccountManager.class)
	public static class Authenticating extends ShadowAccountManager {
		@Implementation
		@Override
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options,
				boolean notify, AccountManagerCallback<Bundle> callback, Handler handler) {
			// The permission the system's account service holds, which the authenticator checks.
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
			// A one-slot array, because the anonymous response class can only capture effectively
			// final locals.
			final Bundle[] result = new Bundle[1];
			try {
				// Binds the app's AccountAuthenticatorService directly and talks to it through its
				// IAccountAuthenticator interface.
				IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
						.setupService(AccountAuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
				// The response writes whatever it receives into result[0], and the future returns
				// whatever is there when it is asked.
				authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
					public void onResult(Bundle value) {
						result[0] = value;
					}

					public void onRequestContinued() {
					}

					public void onError(int code, String message) {
						// An error becomes a bundle carrying only KEY_ERROR_MESSAGE, the shape
						// callers look for on failure.
						result[0] = new Bundle();
						result[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
					}
				}, account, type, options);
			} catch (android.os.RemoteException e) {
				throw new IllegalStateException(e);
			}
			// The future always reports itself done and never cancels, and both getResult forms
			// return result[0] without waiting.
			AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
				public boolean cancel(boolean b) {
					return false;
				}

				public boolean isCancelled() {
					return false;
				}

				public boolean isDone() {
					return true;
				}

				public Bundle getResult() {
					return result[0];
				}

				public Bundle getResult(long timeout, TimeUnit unit) {
					return result[0];
				}
			};
			// The callback runs only when the main looper is next run, for instance inside
			// StandIn.await, not before getAuthToken returns.
			new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
			return future;
		}
	}
}
