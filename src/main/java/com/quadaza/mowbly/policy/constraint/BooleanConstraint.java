/*
 * Requires a boolean input to equal the boolean cloud value; apply(Object) rejects non-Boolean
 * inputs with IllegalArgumentException before comparing.
 */
package com.quadaza.mowbly.policy.constraint;

public class BooleanConstraint extends BaseConstraint {

	public BooleanConstraint() {
	}

	private static boolean getAsBoolean(Object value) {
		return ((Boolean) value).booleanValue();
	}

	public void apply(Object value) throws ConstraintViolationException {
		if (value instanceof Boolean) {
			apply(getAsBoolean(value));
		} else {
			throw new IllegalArgumentException("value has to be a boolean");
		}
	}

	public void apply(boolean value) throws ConstraintViolationException {
		// The cloud value must be a non-null Boolean, or the cast or unboxing throws.
		boolean cloudValue = getAsBoolean(mCloudValue);
		if (cloudValue != value) {
			raiseException(value + " is not equal to " + cloudValue);
		}
	}
}
