/*
 * ConstraintException subtype with a message form and a cause form; with a cause, the inherited
 * getMessage reports the cause's message.
 */
package com.quadaza.mowbly.policy.constraint;

public class ConstraintBuildException extends ConstraintException {

	private static final long serialVersionUID = -1548879512607488753L;
	
	public ConstraintBuildException() {
	}

	public ConstraintBuildException(String message) {
		super(message);
	}
	
	public ConstraintBuildException(Throwable cause) {
		super(cause);
	}
}
