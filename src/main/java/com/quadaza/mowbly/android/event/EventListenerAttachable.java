/*
 * The base registration that subclasses use, notifying listeners by iterating
 * getAttachedListeners.
 */
package com.quadaza.mowbly.android.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps attached listeners in a copy-on-write list, so they can be notified on one thread while
 * others attach or detach.
 */
public class EventListenerAttachable implements EventListenerAttachableInterface {

	/**
	 * Iteration works on a snapshot, so a listener that detaches itself during a notification does
	 * not disturb the loop.
	 */
	protected List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	@Override
	public void attachListener(EventListener listener) {
		// Duplicates are allowed, so a listener attached twice is notified twice.
		listeners.add(listener);
	}

	@Override
	public void detachListener(EventListener listener) {
		// Removes one occurrence; a listener that was never attached is ignored.
		listeners.remove(listener);
	}

	@Override
	public List<EventListener> getAttachedListeners() {
		return listeners;
	}
}
