/*
 * Routes log calls from anywhere in the app to a shared list of handlers, filtered by one shared
 * minimum level. getLogger hands out either the logger a factory made or a default logger that
 * forwards to it. The level methods and the three-argument log build a LogEvent named after the
 * logger and pass it to log(LogEvent), which does the level check and the handler loop.
 */
package com.quadaza.mowbly.log;

import com.quadaza.mowbly.log.handler.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs events to the handlers at or above the level. The factory, level and handlers are shared
 * by all loggers and set by the application (setLoggerFactory, setLevel, addHandler,
 * removeHandlers); they may change at any time.
 *
 * getLogger() never returns null. Before a factory is set it returns a default logger which,
 * once a factory is set, hands each call to the logger that factory made; loggers kept in static
 * fields before configuration therefore log like the configured ones.
 */
public class Logger {

	private static final String NAME = "native";

	/**
	 * A copy-on-write list: each log call iterates a snapshot, so handlers added or removed during
	 * a publish take effect from the next event and never cause a ConcurrentModificationException.
	 */
	private static final List<Handler> sHandlers = new CopyOnWriteArrayList<Handler>();
	/**
	 * DEBUG is the lowest level, so until setLevel is called nothing is dropped; volatile so a
	 * change made on one thread is seen by logging threads.
	 */
	private static volatile Level sLevel = Level.DEBUG;
	private static volatile Logger sLogger;

	/**
	 * Only the three-argument log is overridden, and debug through fatal all go through it, so
	 * they forward too. A direct log(LogEvent) on this logger does not forward and goes straight
	 * to the shared handlers.
	 */
	private static final Logger sDefaultLogger = new Logger(NAME) {
		@Override
		public void log(String tag, Level level, String message) {
			Logger logger = sLogger;
			if (logger != null) {
				logger.log(tag, level, message);
			} else {
				super.log(tag, level, message);
			}
		}
	};

	protected String name;

	protected Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger() {
		// Read once into a local so the null check and the return use the same value if another
		// thread sets the factory in between.
		Logger logger = sLogger;
		return (logger != null) ? logger : sDefaultLogger;
	}

	/**
	 * getLogger() returns a logger made by this factory from now on.
	 */
	public static void setLoggerFactory(LoggerFactory factory) {
		// Every later getLogger call returns this one logger, named native; calling again replaces
		// it.
		sLogger = factory.createLogger(NAME);
	}

	/**
	 * Events below this level are dropped.
	 */
	public static void setLevel(Level level) {
		sLevel = level;
	}

	public static void addHandler(Handler handler) {
		sHandlers.add(handler);
	}

	public static void removeHandlers() {
		sHandlers.clear();
	}

	/**
	 * Passes the event to every handler if its level is at least the current level.
	 */
	public void log(LogEvent logEvent) {
		// Compares by declaration order: with the level set to WARN, an INFO event (1 against 2)
		// is dropped and an ERROR event (3) goes to every handler.
		if (logEvent.getLevel().compareTo(sLevel) >= 0) {
			for (Handler handler : sHandlers) {
				handler.publish(logEvent);
			}
		}
	}

	public void log(String tag, Level level, String message) {
		// Everything except a direct log(LogEvent) passes through here, which is why the default
		// logger's override catches all of it.
		log(new LogEvent(name, tag, level, message));
	}

	public void debug(String tag, String message) {
		log(tag, Level.DEBUG, message);
	}

	public void info(String tag, String message) {
		log(tag, Level.INFO, message);
	}

	public void warn(String tag, String message) {
		log(tag, Level.WARN, message);
	}

	public void error(String tag, String message) {
		log(tag, Level.ERROR, message);
	}

	public void fatal(String tag, String message) {
		log(tag, Level.FATAL, message);
	}
}
