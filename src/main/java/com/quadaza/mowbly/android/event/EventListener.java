package com.quadaza.mowbly.android.event;

/**
 * Marker for listeners attached to an {@link EventListenerAttachableInterface}.
 */
public interface EventListener {
}
