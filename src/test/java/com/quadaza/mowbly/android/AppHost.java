/*
 * Drives the app by hand from a console. The start test launches the server and the app under
 * Robolectric, then turns each input line into a feature call the way a page script would, and
 * prints what changed. Scripts captures every script the page views run. call finds a call's
 * callback in that capture by its id, and report prints the splash messages, page loads and
 * callbacks not printed before. The device id must be set before AppRunner, and the server is
 * stopped even if the app fails.
 */
package com.quadaza.mowbly.android;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadaza.mowbly.android.ui.PageView;

import com.quadaza.mowbly.stub.EnterpriseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's host: starts the enterprise server stand-in and then the app, under Robolectric, and
 * prints what a person would see. Then it reads page calls from standard input, one
 * "feature method {json arguments}" a line, makes each as the open page's script does, and prints
 * the return value and each callback a page receives. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class AppHost {

	/**
	 * Records each script a page view runs, since Robolectric's WebView runs no JavaScript, and
	 * ends each load of a page view as a device's WebView does: finished, or an error for a file
	 * that is not there.
	 */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Shared by every WebView of the process and cleared only by newProcess. It is
		 * synchronized so adds and the readers' copies don't interleave; readers copy it with new
		 * ArrayList, which copies under the list's lock, instead of iterating it live.
		 */
		public static final List<String> run = Collections.synchronizedList(new ArrayList<String>());

		@RealObject
		private WebView view;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The shadow still records the URL, which loadedPages reads back through
			// getLastLoadedUrl.
			super.loadUrl(url);
			if (view instanceof PageView) {
				// Posting delivers the finish on a later looper pass, after loadUrl has returned,
				// as on a device. Only page views get it, so other WebViews never see a finish or
				// an error.
				new Handler(Looper.getMainLooper()).post(() -> {
					if (!url.startsWith("file://") || new File(url.substring(7).split("\\?")[0]).isFile()) {
						getWebViewClient().onPageFinished(view, url);
					} else {
						getWebViewClient().onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "File not found", url);
					}
				});
			}
		}

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			// Recorded after the shadow's own handling, so call and report can search every script
			// a page was sent.
			run.add(script);
		}
	}

	/**
	 * Static and not reset by newProcess, so callback ids never repeat within one run of this
	 * class.
	 */
	private static int calls;

	/** Each test has a new Application, as a new process would: it starts with no scripts run. */
	public static void newProcess() {
		// Keeps report and call from seeing scripts recorded for an earlier Application.
		Scripts.run.clear();
	}

	/**
	 * Calls the binder as the open page's script does: with the page's name and a new callback id.
	 * Answers the return value and, when there is none, the callback the page receives within five
	 * seconds (null if none), while the app runs.
	 */
	public static String[] call(AppRunner app, String feature, String method, String args) {
		// The id goes in with the call and comes back in the callback script, which is how the
		// loop below tells this call's callback from any other.
		String id = "cb" + ++calls;
		String result = Mowbly.getFeatureBinder().invoke(feature, method, args, id,
				app.activity().getActiveFragment().getPage().getName());
		// A non-null return means no callback is awaited: end is now, so the do-while still makes
		// exactly one pass. A null return waits up to 5 s.
		long end = System.currentTimeMillis() + (result == null ? 5000 : 0);
		do {
			// Lets the app run, including any activity the call started for a result, before each
			// search.
			app.runStartedActivities();
			for (String script : new ArrayList<>(Scripts.run)) {
				// The quote after the id keeps cb1 from matching the callback of cb12.
				if (script.startsWith("__mowbly__.__CallbackClient.onreceive('" + id + "'")) {
					return new String[] {result, script};
				}
			}
		} while (System.currentTimeMillis() < end);
		// Timed out: the caller gets a null callback.
		return new String[] {result, null};
	}

	/**
	 * Every line printed so far, so each report prints only new lines; identical lines print once.
	 */
	private final List<String> printed = new ArrayList<>();

	/** Prints what is new since the last time: splash messages, loaded pages and callbacks. */
	private void report(AppRunner app) {
		List<String> lines = new ArrayList<>();
		// ShadowLog keeps every Splash entry of the run, so the same messages come back on each
		// report and are filtered below.
		for (String message : AppRunner.splashMessages()) {
			lines.add("splash: " + message);
		}
		for (String page : app.loadedPages()) {
			lines.add("page: " + page);
		}
		// Copying first keeps the loop on a snapshot while app threads may still add scripts.
		for (String script : new ArrayList<>(Scripts.run)) {
			if (script.startsWith("__mowbly__.__CallbackClient.onreceive(")) {
				lines.add("callback: " + script);
			} else if (script.startsWith("__mowbly__._onPageLoad(") || script.startsWith("__mowbly__._pageOpened(")) {
				lines.add("load: " + script);
			}
		}
		for (String line : lines) {
			// Lines keep their first-seen order: splash messages, then pages, then scripts.
			if (!printed.contains(line)) {
				printed.add(line);
				System.out.println(line);
			}
		}
	}

	@Test
	public void start() throws Exception {
		// The server is built from EnterpriseServer.copyOf of the stubs/server/data folder, and
		// the finally block stops it however the run ends.
		EnterpriseServer server = new EnterpriseServer(EnterpriseServer.copyOf(new File("stubs/server/data"))).start();
		try {
			// The device's id, which every device has.
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41b07d58e6");
			// Comes after the device id, because AppRunner runs the app's whole start inside its
			// constructor.
			AppRunner app = new AppRunner();
			report(app);
			// Standard input is read as UTF-8, whatever the platform's default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// At most three parts, so spaces inside the JSON stay in the arguments:
				// "accountmanager verifyUser {'username':'a', 'password':'b'}" gives the feature,
				// the method and the whole JSON.
				String[] call = line.trim().split("\\s+", 3);
				// A blank line trims to an empty string, which splits into one part and is
				// skipped, as is a lone word.
				if (call.length < 2) {
					continue;
				}
				// Only the return value is printed here; a callback, if any, reaches the output
				// through report, which reads the same recorded scripts.
				System.out.println("return: " + call(app, call[0], call[1], call.length > 2 ? call[2] : "{}")[0]);
				report(app);
			}
		} finally {
			server.stop();
		}
	}
}
