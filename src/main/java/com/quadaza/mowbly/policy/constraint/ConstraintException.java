/*
 * Base exception for constraint errors. It keeps its cause in its own field and, when a cause is
 * set, reports the cause's message instead of its own.
 */
package com.quadaza.mowbly.policy.constraint;

public class ConstraintException extends Exception {
	
	private static final long serialVersionUID = 5275909903199383656L;
	
	protected Throwable mCause;
	
	public ConstraintException() {
	}

	public ConstraintException(String message) {
		super(message);
	}
	
	public ConstraintException(Throwable cause) {
		mCause = cause;
	}
	
	public Throwable getCause() {
		return mCause;
	}
	
	public String getMessage() {
		return (mCause != null) ? mCause.getMessage() : super.getMessage();
	}
}
