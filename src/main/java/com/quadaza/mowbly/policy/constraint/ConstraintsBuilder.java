/*
 * Parses policy data into Constraints, guided by the definitions the provider gives; a failure
 * ends in ConstraintBuildException.
 */
package com.quadaza.mowbly.policy.constraint;

/**
 * Builds the constraints of a policy from its data, one for each definition present in the data.
 */
public interface ConstraintsBuilder {
	public Constraints build(ConstraintDefinitionsProvider provider, String data) throws ConstraintBuildException;
}
