/*
 * Declares the single conversion of the client figures to a JSON string.
 */
package com.quadaza.mowbly.analytics;

/**
 * Device, battery and storage figures of the client.
 */
public interface ClientAnalytics {
	public String toJsonString();
}
