/*
 * Gives the network policy the current network type, as text.
 */
package com.quadaza.mowbly.policy;

public interface NetworkPolicyRequest extends PolicyRequest {
	public String getNetworkType();
}
