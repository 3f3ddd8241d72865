/*
 * Declares attaching, detaching and listing event listeners for any component that notifies them.
 */
package com.quadaza.mowbly.android.event;

import java.util.List;

public interface EventListenerAttachableInterface {
	public void attachListener(EventListener listener);
	public void detachListener(EventListener listener);
	/**
	 * @return the live list of attached listeners.
	 */
	public List<EventListener> getAttachedListeners();
}
