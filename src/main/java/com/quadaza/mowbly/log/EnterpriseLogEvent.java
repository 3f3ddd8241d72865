/*
 * Extends LogEvent with a user name and a space, both null until their setters run. The
 * constructor passes everything else to LogEvent unchanged, so type, time and pack behave as in
 * any event.
 */
package com.quadaza.mowbly.log;

/**
 * A log event that also carries the active user and space.
 */
public class EnterpriseLogEvent extends LogEvent {

	protected String mUsername;
	protected String mSpace;

	public EnterpriseLogEvent(String name, String tag, Level level, String message) {
		super(name, tag, level, message);
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getSpace() {
		return mSpace;
	}

	public void setSpace(String space) {
		mSpace = space;
	}
}
