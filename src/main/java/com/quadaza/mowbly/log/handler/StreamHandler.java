/*
 * Writes formatted log events to one output stream at a time, in UTF-8, flushing after each write.
 * setWriter swaps streams, closing the old one with its footer; publish writes the header on the
 * first event of each stream and then the event; shutdown ends the current stream. All three are
 * synchronized on the handler, so header, event and footer writes from different threads never
 * interleave.
 */
package com.quadaza.mowbly.log.handler;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.layout.Layout;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes each event, formatted by the layout, to a stream in UTF-8 and flushes it. The layout's
 * header goes before the first event on a stream and its footer at shutdown. Write errors are
 * ignored, so logging never fails the caller.
 */
public class StreamHandler implements Handler {

	protected Layout layout;
	protected OutputStream writer;
	/**
	 * True once the header went to the current stream. setWriter resets it so each new stream gets
	 * its own header, and shutdown checks it so a stream that never got an event gets no footer.
	 */
	private boolean mHeaderWritten;

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	/**
	 * Closes the current stream, if any, and writes to out from now on.
	 */
	protected synchronized void setWriter(OutputStream out) {
		// The old stream gets its footer, if it had a header, and is closed before it is replaced.
		shutdown();
		writer = out;
		mHeaderWritten = false;
	}

	@Override
	public synchronized void publish(LogEvent logEvent) {
		// Events that arrive before a stream is set, or after shutdown, are dropped.
		if (writer == null) {
			return;
		}
		if (!mHeaderWritten) {
			write(layout.getHeader());
			mHeaderWritten = true;
		}
		write(layout.format(logEvent));
	}

	/**
	 * Writes the footer, if a header was written, and closes the stream.
	 */
	public synchronized void shutdown() {
		if (writer == null) {
			return;
		}
		if (mHeaderWritten) {
			write(layout.getFooter());
		}
		try {
			writer.close();
		} catch (IOException _ignore) {
		}
		// Clearing the writer makes later publish calls and a second shutdown do nothing.
		writer = null;
	}

	private void write(String text) {
		// A null header, footer or formatted text writes nothing.
		if (text == null) {
			return;
		}
		try {
			writer.write(text.getBytes(StandardCharsets.UTF_8));
			writer.flush();
		} catch (IOException _ignore) {
		}
	}
}
