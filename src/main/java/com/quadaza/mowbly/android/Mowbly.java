/*
 * On creation, this Android Application builds a Guice injector from MowblyModule, installs the
 * logging handlers and then calls the configureApplication hook. Afterwards, its static getters
 * resolve services from that injector. It also keeps process-wide state that pages share: the
 * current PageActivity, a lazily built FeatureBinder and an app-visibility flag. Subclasses
 * customise it through createInjector, configureApplication, getLogLevel, getJsNativeInterface and
 * getPageActivityClass.
 */
package com.quadaza.mowbly.android;

import android.app.Application;
import android.content.Context;

import com.quadaza.mowbly.android.background.feature.BackgroundJSPreferencesFeature;
import com.quadaza.mowbly.android.feature.BackgroundJSFeature;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.log.handler.FileHandler;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.android.util.AndroidUtils;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;
import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The android platform implementation of the Mowbly framework: it builds the injector, the logger
 * and the feature binder, and gives the rest of the framework static access to its services.
 */
public class Mowbly extends Application {

	/**
	 * Null until createInjector runs, so any static service getter called before onCreate throws
	 * NullPointerException.
	 */
	protected static Injector injector;
	/**
	 * Assigned in onCreate before the injector is built, because MowblyModule receives it.
	 */
	public static Context applicationContext;

	/**
	 * Kept so that the static getFeatureBinder can call the overridable getJsNativeInterface.
	 */
	private static Mowbly application;
	/**
	 * Set by setPageActivity; createPageView builds its view on this activity.
	 */
	private static PageActivity pageActivity;
	private static FeatureBinder featureBinder;
	private static boolean appVisible = false;
	/**
	 * Created once when the class loads, outside the injector.
	 */
	private static final AndroidUtils androidUtils = new AndroidUtils();

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before anything calls getFeatureBinder, which dereferences it.
		application = this;
		featureBinder = null;
		applicationContext = getApplicationContext();
		// The order matters: the injector needs applicationContext, and configureLogger needs both
		// the injector and the file service.
		createInjector();
		configureLogger();
		configureApplication();
	}

	protected void createInjector() {
		injector = Guice.createInjector(new MowblyModule(applicationContext));
	}

	/**
	 * Installs the injector's logger factory with the database handler and a file handler that
	 * writes the logs file with the injector's layout, at getLogLevel().
	 */
	protected void configureLogger() {
		Logger.setLoggerFactory(injector.getInstance(LoggerFactory.class));
		// Existing handlers are removed before new ones are added, so calling configureLogger
		// again does not duplicate them.
		Logger.removeHandlers();
		Logger.addHandler(injector.getInstance(com.quadaza.mowbly.android.log.handler.DatabaseHandler.class));
		try {
			FileHandler fileHandler = new FileHandler(getFileService().getLogsFile().getAbsolutePath());
			fileHandler.setLayout(injector.getInstance(Layout.class));
			Logger.addHandler(fileHandler);
		} catch (IOException e) {
			// Without the logs file only the database handler remains, and the failure is written
			// straight to the platform log.
			android.util.Log.e("Mowbly", "Logs file unavailable: " + e.getMessage());
		}
		// The level is set last, after all handlers are in place.
		Logger.setLevel(getLogLevel());
	}

	/**
	 * A hook for subclasses, called once the injector and the logger exist.
	 */
	protected void configureApplication() {
	}

	/**
	 * Subclasses override this to change verbosity; updateLogLevel applies it again at runtime.
	 */
	protected Level getLogLevel() {
		return Level.INFO;
	}

	public void updateLogLevel() {
		Logger.setLevel(getLogLevel());
	}

	public FeatureBinder getJsNativeInterface() {
		// Builds a new binder on every call; getFeatureBinder caches the result.
		return new FeatureBinder();
	}

	public Class getPageActivityClass() {
		return PageActivity.class;
	}

	public static FileService getFileService() {
		return injector.getInstance(FileService.class);
	}

	public static PreferenceService getPreferenceService() {
		return injector.getInstance(PreferenceService.class);
	}

	public static NetworkService getNetworkService() {
		return injector.getInstance(NetworkService.class);
	}

	public static GsonUtils getGsonUtils() {
		// MowblyModule provides GsonUtils as a singleton, so every call shares one instance.
		return injector.getInstance(GsonUtils.class);
	}

	public static Gson getGson() {
		return getGsonUtils().getGson();
	}

	public static MowblyFileServiceUtil getMowblyFileServiceUtil() {
		// The provider in MowblyModule is unscoped, so each call returns a new instance.
		return injector.getInstance(MowblyFileServiceUtil.class);
	}

	public static AndroidUtils getAndroidUtils() {
		return androidUtils;
	}

	public static <T> T getService(Class<T> c) {
		// The scope of the returned object follows that type's binding in the injector.
		return injector.getInstance(c);
	}

	public static PageActivity getPageActivity() {
		return pageActivity;
	}

	public static void setPageActivity(PageActivity activity) {
		pageActivity = activity;
	}

	/**
	 * The binder shared by every page. An empty binder stands in while the real one is built, so
	 * that logging from the features' constructors finds no page instead of recursing; when the
	 * build fails none is kept, and the next call builds it again.
	 */
	public static synchronized FeatureBinder getFeatureBinder() {
		// Because the method is synchronized and reentrant, a nested call on the same thread
		// during the build sees the placeholder, while other threads wait for the finished binder.
		if (featureBinder == null) {
			featureBinder = new FeatureBinder();
			// If getJsNativeInterface throws, binder stays null, so the finally block clears the
			// placeholder and the exception reaches the caller.
			FeatureBinder binder = null;
			try {
				binder = application.getJsNativeInterface();
			} finally {
				featureBinder = binder;
			}
		}
		return featureBinder;
	}

	/**
	 * New instances, on every call, of the features that work without a page activity, for a
	 * background task's binder.
	 */
	public static List<Feature> getBackgroundJSFeatures() {
		// Fresh instances on every call, so no two background tasks share feature state.
		List<Feature> features = new ArrayList<>();
		features.add(new BackgroundJSPreferencesFeature());
		features.add(new BackgroundJSFeature());
		return features;
	}

	public static String getBasePagePath() {
		return "";
	}

	public static String getAssetsPath() {
		// The root URL of the APK's bundled assets as a WebView loads them.
		return "file:///android_asset";
	}

	public static PageView createPageView() {
		// Needs setPageActivity to have been called first, because the view is built on that
		// activity.
		return new PageView(pageActivity);
	}

	public static PageFragment createPageFragment() {
		// Unscoped in MowblyModule, so each call yields a new fragment.
		return injector.getInstance(PageFragment.class);
	}

	public static boolean isAppVisible() {
		// A plain static flag that only setAppVisible writes.
		return appVisible;
	}

	public static void setAppVisible(boolean visible) {
		appVisible = visible;
	}
}
