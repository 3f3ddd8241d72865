/*
 * One rule of a policy as parsed from the policy JSON: a name, a comparison operator, the server's
 * value to compare against, and the obligation codes to run on violation.
 */
package com.quadaza.mowbly.policy.constraint;

/**
 * A named rule of a policy: an operator, the value the server set and the obligations to run
 * when the rule is violated.
 */
public interface Constraint {
	public String getName();
	public void setName(String name);
	/**
	 * @param operator "min", "max", "equal", "in" or "notin".
	 */
	public void setOperator(String operator);
	public Object getCloudValue();
	public void setCloudValue(Object cloudValue);
	public int[] getObligations();
	public void setObligations(int[] obligations);
}
