/*
 * Runs one kind of obligation: each handler serves the single obligation code it returns from
 * getObligationType.
 */
package com.quadaza.mowbly.policy;

/**
 * Carries out one type of obligation of a violated constraint.
 */
public interface ObligationHandler {
	/**
	 * @return the obligation code, as listed in a constraint's "obligations".
	 */
	public int getObligationType();
	public void handle(ObligationEvent event);
}
