/*
 * Tells the location policy whether the request uses GPS.
 */
package com.quadaza.mowbly.policy;

public interface LocationPolicyRequest extends PolicyRequest {
	public boolean isUsingGPS();
}
