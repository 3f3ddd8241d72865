/*
 * Pages call invoke with a feature name, a method name and JSON arguments. invoke finds the
 * feature in the map that bind fills, picks an @Method by name and by the argument names sent,
 * converts the JSON into Java values by the @Argument types, and calls the method by reflection.
 * Sync methods answer at once as JSON. Async methods run on a shared daemon pool and reach the
 * page later through onAsyncMethodResult, which posts to the UI thread. The fragment set by
 * setFragment is both the fallback target of callbacks and the source of getPage.
 */
package com.quadaza.mowbly.android.feature;

import android.webkit.JavascriptInterface;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The bridge between page scripts and the native features: the JavaScript interface of every page
 * view (and the Rhino global of background tasks), named "FeatureBinder".
 */
public class FeatureBinder
{
	protected static final String TAG = "FeatureBinder";

	private static final Gson gson = new Gson();

	/** Async methods run here; daemon threads, so a pending call never keeps the process alive. */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Keyed by each feature's getName; bind overwrites an entry that has the same name.
	 */
	private final Map<String, Feature> features = new ConcurrentHashMap<String, Feature>();

	/**
	 * Volatile because the UI thread and executor threads read it while setFragment may change it.
	 */
	private volatile PageFragment fragment;

	/**
	 * Calls featureName.methodName with methodArgs, a JSON object keyed by the @Argument names.
	 * Sync methods answer with their Response as JSON (null for none); async ones answer null here
	 * and send their Response to the page's callbackId. Unknown calls and failures answer a
	 * Response with code 0 and an error, in the same way.
	 */
	@JavascriptInterface
	public String invoke(String featureName, String methodName, String methodArgs, final String callbackId,
			final String pageName)
	{
		final Feature feature;
		final java.lang.reflect.Method method;
		final Object[] values;
		try
		{
			feature = features.get(featureName);
			// A null methodArgs counts as no arguments; JSON that is not an object throws a
			// RuntimeException, which the catch below turns into an error.
			JsonObject args = methodArgs == null ? new JsonObject() : JsonParser.parseString(methodArgs).getAsJsonObject();
			method = feature == null ? null : findMethod(feature, methodName, args);
			if (method == null)
			{
				throw new IllegalArgumentException("Unknown method " + featureName + "." + methodName);
			}
			// Failures up to here are answered synchronously as a code 0 Response, even for async
			// methods, and no callback is sent.
			values = getArguments(method.getAnnotation(Method.class), args, callbackId);
		}
		catch (RuntimeException e)
		{
			return getResponseString(getErrorResponse(featureName + "." + methodName, e));
		}
		((BaseFeature) feature).setCallingPageName(pageName);
		// For a sync method that answers null, such as one that reports through a callback, invoke
		// returns null.
		if (!method.getAnnotation(Method.class).async())
		{
			return getResponseString(call(feature, method, values));
		}
		// The page gets null now, and the Response arrives later through callbackId.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Response response = call(feature, method, values);
				// Nothing is sent when the method answers null or the page gave no callbackId.
				if (response != null && callbackId != null)
				{
					onAsyncMethodResult(callbackId, response, pageName);
				}
			}
		});
		return null;
	}

	/**
	 * The @Method of that name whose argument names match most of the names sent; among equals, the
	 * one with the fewest arguments (so commit picks its 1-, 2- or 3-argument overload).
	 */
	private static java.lang.reflect.Method findMethod(Feature feature, String name, JsonObject args)
	{
		java.lang.reflect.Method found = null;
		// Starting below any possible score ensures the first method with a matching name is
		// always taken.
		int best = Integer.MIN_VALUE;
		for (java.lang.reflect.Method m : feature.getClass().getMethods())
		{
			Method annotation = m.getAnnotation(Method.class);
			if (annotation == null || !m.getName().equals(name))
			{
				continue;
			}
			// Each name sent counts 1000, minus one per declared argument; for sent {a,b}, (a)
			// scores 999, (a,b) scores 1998 and (a,b,c) scores 1997, so (a,b) is chosen.
			int score = -annotation.args().length;
			for (Argument argument : annotation.args())
			{
				if (args.has(argument.name()))
				{
					score += 1000;
				}
			}
			if (score > best)
			{
				best = score;
				found = m;
			}
		}
		return found;
	}

	private static Object[] getArguments(Method method, JsonObject args, String callbackId)
	{
		Argument[] arguments = method.args();
		// A callback method gets one extra last parameter, which holds callbackId.
		Object[] values = new Object[arguments.length + (method.callback() ? 1 : 0)];
		for (int i = 0; i < arguments.length; i++)
		{
			Class<?> type = arguments[i].type();
			JsonElement value = args.get(arguments[i].name());
			if (value == null || value.isJsonNull())
			{
				// A missing or null value gives null for objects and the default value for
				// primitives, false for boolean and zero otherwise, because invoke cannot pass
				// null to a primitive.
				values[i] = type.isPrimitive() ? gson.fromJson(type == boolean.class ? "false" : "0", type) : null;
			}
			else if (type == String.class && !value.isJsonPrimitive())
			{
				// A String argument that receives an object or array gets its JSON text, so the
				// feature can parse it itself.
				values[i] = value.toString();
			}
			else
			{
				// A value that does not fit the type throws here, and invoke answers that as an
				// error.
				values[i] = gson.fromJson(value, type);
			}
		}
		if (method.callback())
		{
			values[arguments.length] = callbackId;
		}
		return values;
	}

	private Response call(Feature feature, java.lang.reflect.Method method, Object[] values)
	{
		try
		{
			return (Response) method.invoke(feature, values);
		}
		catch (Exception e)
		{
			// Unwraps the reflection wrapper, so the error message is the feature method's own
			// exception.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			return getErrorResponse(feature.getName() + "." + method.getName(), cause);
		}
	}

	private Response getErrorResponse(String call, Throwable t)
	{
		// Some exceptions have no message, so their toString is used instead.
		String message = t.getMessage() != null ? t.getMessage() : t.toString();
		Logger.getLogger().error(TAG, "Error in " + call + " - " + message);
		Response response = new Response();
		response.setCode(0);
		response.setError(message);
		return response;
	}

	/**
	 * Registers each feature under its name, replacing one of the same name, and binds it here.
	 */
	public void bind(List<Feature> features)
	{
		for (Feature feature : features)
		{
			this.features.put(feature.getName(), feature);
			((BaseFeature) feature).setBinder(this);
		}
	}

	public Feature get(String name)
	{
		return features.get(name);
	}

	/** The name under which pages see this binder. */
	public String getName()
	{
		return "FeatureBinder";
	}

	public PageActivity getActivity()
	{
		// Comes from the Mowbly global rather than from this binder, so every binder sees the same
		// activity.
		return Mowbly.getPageActivity();
	}

	public void setFragment(PageFragment fragment)
	{
		this.fragment = fragment;
	}

	public PageFragment getPageFragment()
	{
		return fragment;
	}

	public Page getPage()
	{
		PageFragment f = fragment;
		return f == null ? null : f.getPage();
	}

	public String getResponseString(Response response)
	{
		return response == null ? null : Mowbly.getGson().toJson(response);
	}

	/**
	 * Hands the response to the callback of the named page, on the UI thread: to its fragment, else
	 * to its cached (preloaded) page view, else to the bound fragment. Dropped with no activity.
	 */
	public void onAsyncMethodResult(final String callbackId, Response response, final String pageName)
	{
		final PageActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// Serialized before posting, so the UI thread only delivers a string.
		final String result = getResponseString(response);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Targets in order: the named page's fragment, then its cached page view, then the
				// bound fragment.
				PageFragment f = pageName == null ? null : activity.getFragmentByName(pageName);
				PageView view = pageName == null ? null : activity.getPageViewsCache().get(pageName);
				if (f == null && view != null)
				{
					// With no callbackId, the result text itself is loaded as script.
					view.loadJavascript(callbackId == null ? result
							: "__mowbly__.__CallbackClient.onreceive('" + callbackId + "', " + result + ", false);");
					return;
				}
				if (f == null)
				{
					f = fragment;
				}
				if (f != null)
				{
					f.onCallbackReceive(callbackId, result, false);
				}
			}
		});
	}
}
