/*
 * The named Context binding is what every provider method below receives. Only provideGsonUtils is
 * scoped, so JSON helpers are shared, while handlers, layouts, logger factories, files, pages and
 * fragments are built fresh on each request.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

import com.quadaza.mowbly.android.log.AndroidLoggerFactory;
import com.quadaza.mowbly.android.log.JsonLayout;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.MowblyFile;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

/**
 * Binds the application context and provides the framework's base classes. Subclass modules
 * bind the services in bindOthers and override the providers.
 */
public class MowblyModule extends AbstractModule {

	/**
	 * Final and set once, so the same instance is bound for the whole injector.
	 */
	protected final Context applicationContext;

	/**
	 * Protected, so only subclasses and this package, such as Mowbly.createInjector, construct it.
	 */
	protected MowblyModule(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	protected void configure() {
		// The name keeps this Context apart from any other Context binding a subclass adds.
		bind(Context.class).annotatedWith(Names.named("Application")).toInstance(applicationContext);
		// Runs after the context binding, within the same configure pass.
		bindOthers();
	}

	protected void bindOthers() {
	}

	@Provides
	public DatabaseHandler provideDatabaseHandler(@Named("Application") Context context) {
		// A new handler on each request; Mowbly.configureLogger asks for one when it installs its
		// handlers.
		return new DatabaseHandler(context);
	}

	@Provides
	@Singleton
	public GsonUtils provideGsonUtils(@Named("Application") Context context) {
		return new GsonUtils();
	}

	@Provides
	public Layout provideLayout(@Named("Application") Context context) {
		// Mowbly.configureLogger sets this layout on the logs-file handler.
		return new JsonLayout();
	}

	@Provides
	public LoggerFactory provideLoggerFactory(@Named("Application") Context context) {
		// Installed as the logger factory by Mowbly.configureLogger.
		return new AndroidLoggerFactory();
	}

	@Provides
	public MowblyFileServiceUtil provideMowblyFileServiceUtil(@Named("Application") Context context) {
		return new MowblyFileServiceUtil();
	}

	@Provides
	public MowblyFile provideMowblyFile(@Named("Application") Context context) {
		return new MowblyFile();
	}

	@Provides
	public Page providePage(@Named("Application") Context context) {
		return new Page();
	}

	@Provides
	public PageFragment providePageFragment(@Named("Application") Context context) {
		return new PageFragment();
	}
}
