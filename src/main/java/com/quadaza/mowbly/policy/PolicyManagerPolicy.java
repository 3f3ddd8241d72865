/*
 * Enforces an update-frequency constraint on the time elapsed since the last check. enforce
 * accepts only a PolicyManagerPolicyRequest, reads its elapsed time and applies the constraint to
 * it. A ConstraintViolationException is rethrown as PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PolicyManagerPolicy extends ConstraintsAwarePolicy {
	public static final String POLICY_NAME = "PolicyManagerPolicy";
	/**
	 * This is the same key as SystemManagerPolicy uses, so rules text for either policy names the
	 * constraint the same way.
	 */
	public static final String UPDATE_FREQUENCY_CONSTRAINT = "update-frequency";

	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(UPDATE_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
	}};

	public PolicyManagerPolicy(ConstraintsBuilder constraintsBuilder) {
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
		// A null request fails this test too and gets IllegalArgumentException.
		if (!(request instanceof PolicyManagerPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of PolicyManagerPolicyRequest");
		}
		PolicyManagerPolicyRequest req =  (PolicyManagerPolicyRequest)request; 
		long timeSinceLastCheck = req.getElapsedTime();  
		try {
			checkUpdateFrequency(timeSinceLastCheck);
		} catch (ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}

	private void checkUpdateFrequency(long timeSinceLastChecked) throws ConstraintViolationException {
		ConditionalConstraint frequencyConstraint = (ConditionalConstraint) getConstraint(UPDATE_FREQUENCY_CONSTRAINT);
		// If the rules define no update-frequency constraint, any elapsed time passes. Unlike in
		// SystemManagerPolicy, an elapsed time of -1 is not skipped and still reaches apply.
		if (frequencyConstraint != null) {
			frequencyConstraint.apply(timeSinceLastChecked);
		}
	}
}
