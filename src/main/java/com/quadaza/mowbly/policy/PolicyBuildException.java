package com.quadaza.mowbly.policy;

/**
 * This exception is thrown when a policy is not being initialized with the appropriate rules or if
 * any other discrepancy purely relating to the building of a policy occurs.
 *
 */
public class PolicyBuildException extends PolicyException {
	private static final long serialVersionUID = -2342930706961185065L;

	public PolicyBuildException() {
		super();
	}

	public PolicyBuildException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Wraps a build failure, such as the reflection errors from creating constraints; getMessage
	 * then returns the cause's message.
	 */
	public PolicyBuildException(Throwable throwable) {
		super(throwable); 
	}
}
