/*
 * Orders the log levels so Logger can compare them by declaration order.
 */
package com.quadaza.mowbly.log;

/**
 * Log levels, lowest first.
 */
public enum Level {
	DEBUG, INFO, WARN, ERROR, FATAL;

	/**
	 * Maps 0 to 4 to DEBUG to FATAL. Lower values give DEBUG and higher values FATAL.
	 */
	public static Level from(int value) {
		Level[] levels = values();
		// Clamps the index into 0..4: from(2) is WARN, from(-1) is DEBUG and from(7) is FATAL.
		return levels[Math.max(0, Math.min(value, levels.length - 1))];
	}
}
