package com.quadaza.mowbly.policy;

/**
 * A policy that checks requests against its constraints.
 */
public interface EnforceablePolicy extends Policy {
	/**
	 * @throws PolicyViolationException on the first violated constraint.
	 */
	public void enforce(PolicyRequest request) throws PolicyViolationException;
}
