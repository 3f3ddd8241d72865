/*
 * Gives the system manager policy the time since its job last ran.
 */
package com.quadaza.mowbly.policy;

public interface SystemManagerPolicyRequest extends PolicyRequest {
	/** ms since the last run, or -1 if it never ran. */
	public long getElapsedTime();
}
