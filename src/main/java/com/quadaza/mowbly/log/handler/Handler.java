/*
 * The output side of logging: Logger calls publish once per registered handler for each event that
 * passes the level check.
 */
package com.quadaza.mowbly.log.handler;

import com.quadaza.mowbly.log.LogEvent;

/**
 * Writes the log events a {@link com.quadaza.mowbly.log.Logger} passes on.
 */
public interface Handler {
	public void publish(LogEvent logEvent);
}
