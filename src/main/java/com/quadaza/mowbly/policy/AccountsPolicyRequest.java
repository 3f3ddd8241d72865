/*
 * Gives the accounts policy the number of accounts on the device and the clear-data-after-logout
 * value to check.
 */
package com.quadaza.mowbly.policy;

public interface AccountsPolicyRequest extends PolicyRequest {
	public int getCurrentAccountsCount();
	public long getClearDataAfterLogout();
}
