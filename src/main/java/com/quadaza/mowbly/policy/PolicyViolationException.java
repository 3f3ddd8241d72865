/*
 * Signals that a request broke a policy constraint. The policies wrap ConstraintViolationException
 * in it, so its message is the wrapped cause's message.
 */
package com.quadaza.mowbly.policy;

public class PolicyViolationException extends PolicyException {
	private static final long serialVersionUID = -1854706383118962880L;

	public PolicyViolationException() {
		super();
	}

	public PolicyViolationException(String detailMessage) {
		super(detailMessage);
	}

	public PolicyViolationException(Throwable throwable) {
		super(throwable); 
	}
}
