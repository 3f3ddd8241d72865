/*
 * Collects analytics for one account: a login count that the caller sets, and a list of per-pack
 * analytics that only grows. getAllPackAnalytics copies the list into a new array, so later
 * additions do not appear in arrays already returned.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;

import java.util.Vector;

public class BaseAccountAnalytics implements AccountAnalytics {

	protected Account mAccount;
	protected int mAccountLogins;
	protected Vector<PackAnalytics> mPackAnalytics;

	public BaseAccountAnalytics(Account account) {
		mPackAnalytics = new Vector<PackAnalytics>();
		mAccount = account;
	}

	public void setAccountLogins(int accountLogins) {
		mAccountLogins = accountLogins;
	}

	public void addPackAnalytics(PackAnalytics packAnalytics) {
		mPackAnalytics.addElement(packAnalytics);
	}

	public Account getAccount() {
		return mAccount;
	}

	public int getAccountLogins() {
		return mAccountLogins;
	}

	public PackAnalytics[] getAllPackAnalytics() {
		PackAnalytics[] packAnalytics = new PackAnalytics[mPackAnalytics.size()];		
		mPackAnalytics.copyInto(packAnalytics);
		return packAnalytics;
	}

}
