/*
 * Requires a string input to equal the string cloud value exactly, including case; apply(Object)
 * rejects non-string inputs with IllegalArgumentException.
 */
package com.quadaza.mowbly.policy.constraint;

public class StringConstraint extends BaseConstraint {

	public StringConstraint() {
	}
	
	private static String getAsString(Object value) {
		return (String) value;
	}
	
	public void apply(Object value) throws ConstraintViolationException {
		if (value instanceof String) {
			apply(getAsString(value));
		} else {
			throw new IllegalArgumentException("value has to be a string");
		}
	}
	
	public void apply(String value) throws ConstraintViolationException {
		String cloudValue = getAsString(mCloudValue);
		// equals is called on the cloud value, so a null input simply fails: cloud "a" and input
		// null raise "null is not equal to a".
		if (!cloudValue.equals(value)) {
			raiseException(value + " is not equal to " + cloudValue);
		}
	}
}
