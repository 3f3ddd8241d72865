/*
 * Enforces an update-frequency constraint on the time elapsed since the last system check. enforce
 * accepts only a SystemManagerPolicyRequest, reads its elapsed time and applies the constraint
 * through checkUpdateFrequency. Any ConstraintViolationException is rethrown as
 * PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class SystemManagerPolicy extends ConstraintsAwarePolicy {
	public static final String POLICY_NAME = "SystemManagerPolicy";
	/**
	 * This is the same key as PolicyManagerPolicy uses. Each policy parses its own rules, so the
	 * values stay separate.
	 */
	public static final String UPDATE_FREQUENCY_CONSTRAINT = "update-frequency";

	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(UPDATE_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
	}};

	public SystemManagerPolicy(ConstraintsBuilder constraintsBuilder) {
		super(constraintsBuilder);
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}

	@Override
	public void enforce(PolicyRequest request) throws PolicyViolationException {
		// A null request fails this instanceof test too and gets IllegalArgumentException.
		if (!(request instanceof SystemManagerPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of SystemManagerPolicyRequest");
		}
		SystemManagerPolicyRequest req =  (SystemManagerPolicyRequest)request; 
		long timeSinceLastCheck = req.getElapsedTime();  
		try {
			// Only the violation exception is wrapped. The IllegalArgumentException above
			// propagates unchanged.
			checkUpdateFrequency(timeSinceLastCheck);
		} catch (ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}

	/**
	 * Without the constraint any elapsed time passes, as does -1, when no update was requested yet.
	 */
	private void checkUpdateFrequency(long timeSinceLastChecked) throws ConstraintViolationException {
		// The cast assumes the builder created a ConditionalConstraint, as the definitions declare
		// for this name.
		ConditionalConstraint frequencyConstraint = (ConditionalConstraint) getConstraint(UPDATE_FREQUENCY_CONSTRAINT);
		if (frequencyConstraint != null && timeSinceLastChecked != -1L) {
			frequencyConstraint.apply(timeSinceLastChecked);
		}
	}
}
