/*
 * Turns events into the text a StreamHandler writes, with an optional header and footer around the
 * events of each stream.
 */
package com.quadaza.mowbly.log.layout;

import com.quadaza.mowbly.log.LogEvent;

/**
 * Formats log events as text.
 */
public interface Layout {
	/**
	 * Called once per published event; StreamHandler encodes the returned text as UTF-8.
	 */
	public String format(LogEvent logEvent);
	/**
	 * @return the content type of the formatted text, or null.
	 */
	public String getContentType();
	/**
	 * @return the text written before the first event, or null for none.
	 */
	public String getHeader();
	/**
	 * @return the text written after the last event, or null for none.
	 */
	public String getFooter();
}
