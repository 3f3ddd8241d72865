/*
 * Declares the single conversion of the analytics snapshot to a JSON string.
 */
package com.quadaza.mowbly.analytics;

/**
 * A snapshot of the client and account analytics, as uploaded.
 */
public interface AnalyticsData {
	public String toJsonString();
}
