/*
 * Supplies the constraint definitions that a ConstraintsBuilder works from.
 */
package com.quadaza.mowbly.policy.constraint;

/**
 * Provides the names and classes of the constraints a policy accepts.
 */
public interface ConstraintDefinitionsProvider {
	public ConstraintDefinitions getDefinitions();
}
