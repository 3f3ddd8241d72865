/*
 * Base checked exception for policy errors. It keeps a wrapped cause in its own field and, when
 * one is set, reports that cause's message in place of its own.
 */
package com.quadaza.mowbly.policy;

public class PolicyException extends Exception {
	private static final long serialVersionUID = -5724576872155499852L;

	protected Throwable mCause;

	public PolicyException() {
		super();
	}

	public PolicyException(String detailMessage) {
		super(detailMessage);
	}

	public PolicyException(Throwable throwable) {
		// The throwable is not passed to super, so getCause and getMessage depend on mCause alone.
		mCause = throwable; 
	}

	@Override
	public Throwable getCause() {
		return mCause;
	}

	@Override
	public String getMessage() {
		return (mCause != null) ? mCause.getMessage() : super.getMessage();
	}
}
