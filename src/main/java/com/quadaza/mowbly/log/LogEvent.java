/*
 * Carries one log record from Logger to its handlers. Type, tag, level and message are fixed by
 * the constructor, the time is taken there too, and only the pack can be set later.
 */
package com.quadaza.mowbly.log;

/**
 * One log entry, stamped with its creation time.
 */
public class LogEvent {

	protected String mType;
	protected String mTag;
	protected Level mLevel;
	protected String mMessage;
	protected long mTimestamp;
	protected String mPack;

	/**
	 * @param name The logger name; it becomes the event type.
	 */
	public LogEvent(String name, String tag, Level level, String message) {
		// Events made by the default logger get the type native, since Logger builds it with that
		// name.
		mType = name;
		mTag = tag;
		mLevel = level;
		mMessage = message;
		// Taken here rather than when a handler writes the event, so the time is when the event
		// was made, however long the handlers take.
		mTimestamp = System.currentTimeMillis();
	}

	public String getType() {
		return mType;
	}

	public String getTag() {
		return mTag;
	}

	public Level getLevel() {
		return mLevel;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return the creation time in ms since the epoch.
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @return the name of the pack that logged, or null.
	 */
	public String getPack() {
		return mPack;
	}

	public void setPack(String pack) {
		mPack = pack;
	}
}
