/*
 * A read-only view of one account's login count and per-pack analytics, as used in an analytics
 * upload.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;

public interface AccountAnalytics {
	/**
	 * @return the account, or null for the anonymous account.
	 */
	public Account getAccount();
	public int getAccountLogins();
	public PackAnalytics[] getAllPackAnalytics();
}
