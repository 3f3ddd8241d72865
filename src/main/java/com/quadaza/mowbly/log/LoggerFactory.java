/*
 * Lets the application choose the Logger subclass that setLoggerFactory installs under the name
 * native.
 */
package com.quadaza.mowbly.log;

/**
 * Creates the loggers {@link Logger#getLogger()} hands out.
 */
public interface LoggerFactory {
	public Logger createLogger(String name);
}
