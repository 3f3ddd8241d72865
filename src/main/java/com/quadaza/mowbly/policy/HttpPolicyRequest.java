/*
 * Gives the HTTP policy the network type, the protocol code and the host of an outgoing request.
 */
package com.quadaza.mowbly.policy;

public interface HttpPolicyRequest extends PolicyRequest {
	public int getNetworkType();
	/** 0 http, 1 https, 2 other. */
	public int getProtocol();
	/** The host of the requested URL. */
	public String getUrl();
}
