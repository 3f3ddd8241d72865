/*
 * Runs one background task's JavaScript in a Rhino context. init enters a context, builds a scope
 * with the standard objects, exposes the feature binder as FeatureBinder and deletes Packages and
 * runCommand. It then loads the system scripts from assets and calls __mowbly__._onPageLoad with a
 * page description. taskName must be set before setContext, because setContext builds the binder
 * and copies taskName into it. After setup, the service loads task scripts through
 * loadSystemScripts and loadPackScripts, code runs through invoke or loadScript, and feature
 * results come back through onResponse. Every load or evaluation error is logged and swallowed, so
 * one failing script does not stop the ones after it.
 */
package com.quadaza.mowbly.android.background;

import android.content.Context;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 
 * This class handles the invocation of a background js task.
 * 
 */
public class BackgroundJSInvoker {

	public static String LogTag = "BackgroundJS";

	private Context ctx;

	/**
	 * Scope under which the script is running. This will be the base object for
	 * any further object creation in the script.
	 */
	private Scriptable scope;

	/**
	 * Javascript context within which the script is running.
	 */
	private org.mozilla.javascript.Context cx;

	/**
	 * Name of the task this invoker runs; its feature binder's results carry it.
	 */
	String taskName;

	/**
	 * Each call runs init again, building a fresh scope and a fresh feature binder bound to the
	 * current taskName.
	 */
	public void setContext(final Context context) {
		ctx = context;
		init(getBackgroundJSFeatureBinder());
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		shutDown();
	}

	public void init(final BackgroundJSFeatureBinder backgroundJSFeatureBinder) {
		// Context.enter ties the Rhino context to the calling thread, so evaluations through cx
		// belong on that thread.
		cx = org.mozilla.javascript.Context.enter();
		// Level -1 makes Rhino interpret scripts instead of compiling them to JVM classes, which
		// the Android runtime cannot load.
		cx.setOptimizationLevel(-1);
		scope = cx.initStandardObjects();

		// Binder beans
		ScriptableObject.putProperty(scope, "FeatureBinder",
				org.mozilla.javascript.Context.javaToJS(
						backgroundJSFeatureBinder, scope));

		// Prevent classes from being accessible via Packages.
		cx.evaluateString(scope, "runCommand = null;\n"
				+ "delete runCommand;\n" + "Packages = null\n"
				+ ";delete Packages;\n", "backgroundjs:", 1, null);

		// load system js files.
		final ArrayList<String> systemScripts = new ArrayList<String>();
		// Scripts are evaluated in list order into one shared scope, so later files can use
		// globals that earlier ones define; each path gets the "system" prefix, e.g.
		// "system/libs/mowbly/js/window.js".
		systemScripts.add("/libs/mowbly/js/window.js");
		systemScripts.add("/libs/mowbly/js/json2.js");
		systemScripts.add("/libs/mowbly/js/date.js");
		systemScripts.add("/libs/mowbly/js/observable.js");
		systemScripts.add("/libs/mowbly/js/background.js");
		systemScripts.add("/libs/mowbly/js/mowbly.js");
		loadSystemScripts(systemScripts);

		// The JsonObject's text is spliced into the call as an object literal, e.g.
		// __mowbly__._onPageLoad.call(__mowbly__, {"pageName":"sync-background",...}); data is
		// added as a string, so it arrives as the text "{}" and not as an object.
		try {
			// initialize window.
            JsonObject context = new JsonObject();
            context .addProperty("pageName", "sync-background");
            context .addProperty("network", Mowbly.getNetworkService().isConnected());
            context .add("preferences", Mowbly.getPreferenceService().getMowblyPreferences());
            context .addProperty("data", "{}");
            cx.evaluateString(scope, "__mowbly__._onPageLoad.call("
                    + "__mowbly__, " + context  .toString() + ")", "_onPageLoad", 1, null);
			
		} catch (Exception e) {
			Log.e(LogTag, "Error initializing mowbly : "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Shuts down the js context.
	 */
	protected void shutDown() {
		try {
			// Exit applies to the context tied to the calling thread; any exception is logged, not
			// rethrown.
			org.mozilla.javascript.Context.exit();
		} catch (Exception e) {
			Log.e(LogTag,
					"Error closing JS context : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Loads a remote js from the given URL to the context.
	 */
	private void loadRemoteJSFile(final String url) {
		// Both timeouts are 60000 ms; a slow or failing download is logged and that script is
		// skipped.
		int connTimeout = 60000, readTimeout = 60000;
		try {
			URL u = new URL(url);
			URLConnection con = u.openConnection();
			con.setConnectTimeout(connTimeout);
			con.setReadTimeout(readTimeout);
			// The source name is the URL plus ":", so Rhino errors name the file;
			// try-with-resources closes the stream whether or not evaluation throws.
			try (Reader reader = new InputStreamReader(con.getInputStream())) {
				cx.evaluateReader(scope, reader, url + ":", 1, null);
			}
		} catch (Exception e) {
			Log.e(LogTag, "Error loading remote JS : " + url + "\n"
					+ e.getLocalizedMessage());
		}
	}

	private void loadJSFile(final String path) {
		// The path is opened through AssetManager, so it is relative to the app's assets folder.
		try (InputStream stream = ctx.getAssets().open(path)) {
			Reader reader = new InputStreamReader(stream);
			cx.evaluateReader(scope, reader, path + ":", 1, null);
		} catch (Exception e) {
			Log.e(LogTag, "Error loading JS : " + path + "\n"
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Loads the scripts specified into the current context. All paths need to
	 * be relative to the current assets folder.
	 */
	public void loadSystemScripts(final ArrayList<String> scripts) {
		// No separator is inserted, so entries must start with "/", e.g.
		// "/libs/mowbly/js/json2.js" becomes "system/libs/mowbly/js/json2.js".
		final String systemPath = "system";
		for (int i = 0; i < scripts.size(); i++) {
			loadJSFile(systemPath + scripts.get(i));
		}
	}

	/**
	 * Loads the application scripts specified into the current context. All
	 * paths need to be relative to the pack folder.
	 */
	public void loadPackScripts(final ArrayList<String> scripts) {
		// Strips the assets path and its separator from the base page path, making the pack root
		// relative to assets for loadJSFile; e.g. base "A/B/pack/" with assets path "A/B" gives
		// "pack/".
		final String packRootPath = Mowbly.getBasePagePath().replace(
				Mowbly.getAssetsPath() + File.separator, "");
		String path = "";
		for (int i = 0; i < scripts.size(); i++) {
			path = scripts.get(i);
			// Any entry starting with "http", including "https", is fetched over the network; all
			// others are appended directly to packRootPath with no separator added.
			if (path.startsWith("http")) {
				loadRemoteJSFile(path);
			} else {
				loadJSFile(packRootPath + path);
			}
		}
	}

	/**
	 * Loads the given JS string into the current context.
	 */
	public void loadScript(final String script) {
		try {
			// The evaluation result is discarded and no callback runs, unlike invoke.
			cx.evaluateString(scope, script, "invoke:", 1, null);
		} catch (Exception e) {
			Log.e(LogTag, "Error loading JS : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Invoke the callback using the given response.
	 */
	public void onResponse(final String methodResult, final String callbackId) {
		// invoke callback.
		if (callbackId != null) {
			try {
				// callbackId goes inside single quotes while methodResult is spliced raw, so it
				// must be a valid JS expression; e.g. "cb1" and {"x":1} give
				// ...call(__mowbly__.__CallbackClient, 'cb1', {"x":1}).
				final String code = "__mowbly__.__CallbackClient.onreceive.call(__mowbly__.__CallbackClient, '"
						+ callbackId + "', " + methodResult + ")";
				cx.evaluateString(scope, code, "onreceive", 1, null);
			} catch (Exception e) {
				Log.e(LogTag, "Error loading JS : " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * This method will load whatever is specified in the code param into the
	 * current context as a script and will invoke the method with the context
	 * object name if they are provided. Finally, it will invoke a callback if
	 * one is specified say 'onResponse'.
	 * 
	 * @param code
	 *            Arbitrary JS to be evaluated
	 * @param method
	 *            The method to be invoked on evaluating the JS
	 * @param methodContext
	 *            Object context the method should be invoked on
	 * @param callbackId
	 *            callback to be invoked on success of the method invocation
	 */
	public void invoke(final String code, final String method,
			final String methodContext, final String callbackId) {
		Object o = null;
		try {
			// evaluate code.
			o = cx.evaluateString(scope, code, "invoke:", 1, null);

			// invoke method if there is one
			if (method != null) {
				// With methodContext "app" and method "run" the call text is "app.run.call(app)";
				// without a context it is "run()". The method name doubles as the source name.
				String methodString = method;
				if (methodContext != null) {
					methodString = (methodContext + "." + method + ".call("
							+ methodContext + ")");
				} else {
					methodString = (methodString + "()");
				}
				o = cx.evaluateString(scope, methodString, method, 1, null);
			}

			// print result.
			Log.d(LogTag, "Result - " + o);
		} catch (Exception e) {
			// On any error the message text replaces the result, so the callback still fires and
			// receives that text as a JSON string.
			o = e.getLocalizedMessage();
			Log.e(LogTag, "Error executing JS : " + e.getLocalizedMessage());
		}

		// invoke callback, with the result as JSON text.
		onResponse(String.valueOf(NativeJSON.stringify(cx, scope, o, null, null)), callbackId);
	}

	private BackgroundJSFeatureBinder getBackgroundJSFeatureBinder() {
		// Called only from setContext, so it uses that context and the taskName set before it; the
		// binder gets the feature set from Mowbly.getBackgroundJSFeatures().
		BackgroundJSFeatureBinder backgroundJSFeatureBinder = new BackgroundJSFeatureBinder(
				ctx);
		backgroundJSFeatureBinder.taskName = taskName;
		backgroundJSFeatureBinder.bind(Mowbly.getBackgroundJSFeatures());
		return backgroundJSFeatureBinder;
	}
}
