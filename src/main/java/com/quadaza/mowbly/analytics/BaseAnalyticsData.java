/*
 * Holds the client analytics and the per-account analytics that a subclass fills in, and leaves
 * toJsonString() to that subclass.
 */
package com.quadaza.mowbly.analytics;

public abstract class BaseAnalyticsData implements AnalyticsData {

	/**
	 * Set by the subclass and null until then.
	 */
	protected ClientAnalytics mClientAnalytics;
	protected AccountAnalytics[] mAccountsAnalytics;

	public ClientAnalytics getClientAnalytics() {
		return mClientAnalytics;
	}

	/**
	 * @return the analytics of each account, or null before they are computed.
	 */
	public AccountAnalytics[] getAllAccountsAnalytics() {
		return mAccountsAnalytics;
	}
}
