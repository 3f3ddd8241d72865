/*
 * Thrown when a constraint rejects a value. It carries the rejecting constraint so a handler can
 * read that constraint's name, operator or cloud value through getConstraint.
 */
package com.quadaza.mowbly.policy.constraint;

public class ConstraintViolationException extends ConstraintException {

	private static final long serialVersionUID = 4290356554915802611L;

	private Constraint mConstraint;
	
	public ConstraintViolationException(Constraint constraint) {
		mConstraint = constraint;
	}
	
	public ConstraintViolationException(Constraint constraint, String message) {
		super(message);
		mConstraint = constraint;
	}
	
	public ConstraintViolationException(Constraint constraint, Throwable cause) {
		super(cause);
		mConstraint = constraint;
	}
	
	public Constraint getConstraint() {
		return mConstraint;
	}
}
