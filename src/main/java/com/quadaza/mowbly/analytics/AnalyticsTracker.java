/*
 * Declares the tracking side of analytics. Counters are kept per account, with null standing for
 * the anonymous account. getAnalyticsData() takes a snapshot of them, and pushAnalytics() runs the
 * upload-then-clear cycle. Login counts and pack or page usage are tracked separately, and
 * getLaunches reads the usage back as JSON for one account and pack.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Counts account logins and pack and page usage, and uploads them. A null account means the
 * anonymous account.
 */
public interface AnalyticsTracker {
	public int getAccountLogins(Account account);
	public void trackAccountLogin(Account account);
	/**
	 * @return the tracked usage of the pack for the account, or null.
	 */
	public JSONObject getLaunches(Account account, Pack pack);
	/**
	 * Counts a launch of the page from the referrer, and a launch of its pack when packLaunch
	 * is true.
	 */
	public void trackPackUsage(Account account, EnterprisePage page, EnterprisePage referrer, boolean packLaunch);
	public void trackPageExits(Account account, EnterprisePage page);
	public AnalyticsData getAnalyticsData();
	public void clearAnalytics();
	/**
	 * Uploads the analytics, then clears them.
	 */
	public void pushAnalytics() throws IOException;
}
