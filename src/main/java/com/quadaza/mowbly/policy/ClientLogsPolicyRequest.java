/*
 * Gives the client logs policy the time since its job last ran.
 */
package com.quadaza.mowbly.policy;

public interface ClientLogsPolicyRequest extends PolicyRequest {
	/** ms since the last run, or -1 if it never ran. */
	public long getElapsedTime();
}
