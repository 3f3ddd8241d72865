/*
 * Declares which constraint names a password policy accepts from its rules and which constraint
 * class each name maps to. Parsing and lookup of the constraints come from ConstraintsAwarePolicy.
 * This class's enforce applies none of these constraints, so any request, including null, returns
 * without an exception.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PasswordPolicy extends ConstraintsAwarePolicy {
	/**
	 * getName returns this value, which identifies the policy by name.
	 */
	public static final String NAME = "PasswordPolicy";

	/**
	 * These keys must match the names used in the rules text exactly. The PIN policy reuses the
	 * same strings for its shared constraints.
	 */
	public static final String ALLOW_USER_TO_CHANGE_CONSTRAINT  = "allow_user_to_change";
	public static final String MAX_ATTEMPTS_CONSTRAINT = "max_attempts";
	public static final String REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT = "remember_no_of_last_values";
	public static final String EXPIRY_TIME_CONSTRAINT = "expiry_time";
	public static final String STRENGTH_CONSTRAINT = "strength";
	public static final String MIN_LENGTH_CONSTRAINT = "min_length";
	public static final String MAX_LENGTH_CONSTRAINT = "max_length";

	/**
	 * Built once and shared by every instance. allow_user_to_change maps to a BooleanConstraint,
	 * and each of the other six names maps to a ConditionalConstraint.
	 */
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(ALLOW_USER_TO_CHANGE_CONSTRAINT, BooleanConstraint.class);
		add(EXPIRY_TIME_CONSTRAINT, ConditionalConstraint.class);
		add(MIN_LENGTH_CONSTRAINT, ConditionalConstraint.class);
		add(MAX_ATTEMPTS_CONSTRAINT, ConditionalConstraint.class);
		add(REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT, ConditionalConstraint.class);
		add(MAX_LENGTH_CONSTRAINT,  ConditionalConstraint.class);
		add(STRENGTH_CONSTRAINT, ConditionalConstraint.class);
	}};

	public PasswordPolicy(ConstraintsBuilder constraintsBuilder) {
		super(constraintsBuilder);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}

	@Override
	public void enforce(PolicyRequest request) throws PolicyViolationException {
	}
}
