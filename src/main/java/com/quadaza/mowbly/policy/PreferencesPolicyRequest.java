/*
 * Gives the preferences policy the amount of preference storage already used.
 */
package com.quadaza.mowbly.policy;

public interface PreferencesPolicyRequest extends PolicyRequest {
	public long getPreferencesSizeUsed();
}
