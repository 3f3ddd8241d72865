/*
 * Enforces a max_preferences_size constraint against the size a PreferencesPolicyRequest reports
 * as used. enforce checks the request, passes the used size to checkMaxPreferencesSize, and
 * rethrows any ConstraintViolationException as PolicyViolationException. The policy has only this
 * one constraint, so it is the only check made.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PreferencesPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "PreferencesPolicy";

	public static final String MAX_PREFERENCES_SIZE_CONSTRAINT = "max_preferences_size";

	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(MAX_PREFERENCES_SIZE_CONSTRAINT, ConditionalConstraint.class);
	}};

	public PreferencesPolicy(ConstraintsBuilder constraintsBuilder) {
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
		// Null is rejected before the type check, which would otherwise report it as
		// IllegalArgumentException. So null and a wrong type give different exception types.
		if (request == null) {
			throw new NullPointerException("request cannot be null");
		}
		if (!(request instanceof PreferencesPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of PreferencesPolicyRequest");
		}
		PreferencesPolicyRequest preferencePolicyRequest = (PreferencesPolicyRequest) request;
		try {
			checkMaxPreferencesSize(preferencePolicyRequest.getPreferencesSizeUsed());
		} catch (ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		} 
	}

	protected void checkMaxPreferencesSize(long preferencesSizeUsed) throws ConstraintViolationException {
		ConditionalConstraint maxPreferencesSizeConstraint = (ConditionalConstraint)getConstraint(MAX_PREFERENCES_SIZE_CONSTRAINT);
		// If the rules define no max_preferences_size constraint, any used size passes, including
		// zero or negative values.
		if (maxPreferencesSizeConstraint != null) {
			maxPreferencesSizeConstraint.apply(preferencesSizeUsed);
		}
	}
}
