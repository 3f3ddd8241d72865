/*
 * Gives the PIN policy whether PIN access is asked for, along with the time stamp to check.
 */
package com.quadaza.mowbly.policy;

public interface PinPolicyRequest extends PolicyRequest {
	public boolean isPinAccess();
	public long getTimeStamp();
}
