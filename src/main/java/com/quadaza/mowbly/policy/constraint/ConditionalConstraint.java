/*
 * Compares an Integer or Long input with a numeric cloud value. The operator "min" acts as a lower
 * bound, "max" as an upper bound, and "equal" as an exact match. Both sides are widened to long
 * before comparing, and any other operator accepts every value.
 */
package com.quadaza.mowbly.policy.constraint;

public class ConditionalConstraint extends BaseConstraint {

	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String EQUALS = "equal";

	public ConditionalConstraint() {	
	}
	
	public static long getAsLong(Object value) {
		// Integers are widened; any other type is cast to Long, so a non-numeric cloud value
		// throws ClassCastException.
		return (value instanceof Integer) ? new Integer((Integer) value).longValue() :
				(Long) value;
	}
	
	public void apply(Object value) throws ConstraintViolationException {		
		if (value instanceof Integer || value instanceof Long) {
			apply(getAsLong(value));
		} else {
			throw new IllegalArgumentException("value has to be an integer or long");
		}
	}
	
	public void apply(int value) throws ConstraintViolationException {
		apply(new Integer(value).longValue());
	}

	public void apply(long value) throws ConstraintViolationException {
		long cloudValue = getAsLong(mCloudValue);
		if (MIN.equals(mOperator)) {
			// Bounds are inclusive: with "min" and cloud value 3, input 3 passes and 2 fails.
			if (value < cloudValue) {
				raiseException(value + " is less than " + cloudValue);
			}
		} else if (MAX.equals(mOperator)) {
			if (value > cloudValue) {
				raiseException(value + " is greater than " + cloudValue);
			}
		} else if (EQUALS.equals(mOperator)) {
			if (value != cloudValue) {
				raiseException(value + " is not equal to " + cloudValue);
			}
		}
	}
}
