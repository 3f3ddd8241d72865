/*
 * Tests whether an input appears in the list held as the cloud value. Operator "in" raises a
 * violation when the input is absent, "notin" raises one when it is present, and any other
 * operator accepts every input. The Object entry point accepts only strings. The String and int
 * overloads each search the list first and then choose the check by operator.
 */
package com.quadaza.mowbly.policy.constraint;

public class ArrayConstraint extends BaseConstraint {

	public static final String IN = "in";
	public static final String NOTIN = "notin";
	
	public ArrayConstraint() {
	}
	
	public void apply(Object value) throws ConstraintViolationException {
		if (value instanceof String) {
			// String.valueOf(Object) has static type String, so the String overload is chosen
			// instead of recursing into this method.
			apply(String.valueOf(value));
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	public void apply(String value) throws ConstraintViolationException {
		// The cloud value must be an Array, otherwise this cast throws ClassCastException.
		Array cloudValue = (Array) mCloudValue;
		boolean isIn = isNeedleInHaystack(cloudValue, value);
		if (IN.equals(mOperator)) {
			if (!isIn) {
				raiseException(value + " is not present in the list of supported ones");
			}
		} else if (NOTIN.equals(mOperator)) {
			if (isIn) {
				raiseException(value + " is present in the unsupported ones");
			}
		}
	}
	
	public void apply(int value) throws ConstraintViolationException {
		Array cloudValue = (Array) mCloudValue;
		boolean isIn = isNeedleInHaystack(cloudValue, value);
		if (IN.equals(mOperator)) {
			if (!isIn) {
				raiseException(value + " is not present in the list of supported ones");
			}
		} else if (NOTIN.equals(mOperator)) {
			if (isIn) {
				raiseException(value + " is present in the unsupported ones");
			}
		}
	}
	
	private static boolean isNeedleInHaystack(Array haystack, String needle) {
		int size = haystack.size();
		for (int i = 0; i < size; i++) {
			// Elements are compared by their text form, so an Integer 5 in the list matches the
			// input "5".
			String el = String.valueOf(haystack.get(i));
			if (el.equals(needle)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isNeedleInHaystack(Array haystack, int needle) {
		int size = haystack.size();
		for (int i = 0; i < size; i++) {
			// Each element must be a non-null Integer for this unboxing cast to succeed.
			int el = (Integer) haystack.get(i);
			if (el == needle) {
				return true;
			}
		}
		return false;
	}
}
