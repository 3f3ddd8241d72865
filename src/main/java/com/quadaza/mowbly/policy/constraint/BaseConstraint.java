/*
 * Holds the state shared by every constraint: name, description, obligations, operator, and the
 * cloud value that subclasses compare inputs against in apply. Setters fill this state after
 * creation. A failing check goes through raiseException, which builds a message from the
 * constraint name and throws a ConstraintViolationException carrying this constraint.
 */
package com.quadaza.mowbly.policy.constraint;

public abstract class BaseConstraint implements Constraint {

	protected String mName;
	protected String mDescription;
	protected int[] mObligations;
	protected String mOperator;
	protected Object mCloudValue;

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public int[] getObligations() {
		return mObligations;
	}

	public String getOperator() {
		return mOperator;
	}

	public Object getCloudValue() {
		return mCloudValue;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}

	public void setOperator(String operator) {
		mOperator = operator;
	}

	public void setCloudValue(Object cloudValue) {
		mCloudValue = cloudValue;
	}

	public void setObligations(int[] obligations) {
		mObligations = obligations;
	}

	protected void raiseException(String message) throws ConstraintViolationException {
		// For example, name "os" and message "2 is less than 3" become "Enforcing constraint os
		// failed. Reason - 2 is less than 3".
		message = "Enforcing constraint " + mName + " failed. Reason - " + message;
		throw new ConstraintViolationException(this, message);
	}

	public abstract void apply(Object value) throws ConstraintViolationException;
}
