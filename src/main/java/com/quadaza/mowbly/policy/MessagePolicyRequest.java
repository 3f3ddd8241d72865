/*
 * Tells the message policy whether an SMS or an email is asked for, and how many SMS were sent.
 */
package com.quadaza.mowbly.policy;

public interface MessagePolicyRequest extends PolicyRequest {
	public boolean isSMSRequest();
	public boolean isEmailRequest();
	public int getNumberOfSMSSent();
}
