/*
 * Enforces a synchronization-frequency constraint on the time elapsed since the last push. enforce
 * accepts only a SystemAnalyticsPolicyRequest, reads its elapsed time and passes it to
 * checkSynchronizationFrequency. Any ConstraintViolationException is rethrown as
 * PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class SystemAnalyticsPolicy extends ConstraintsAwarePolicy {
	public static final String POLICY_NAME = "SystemAnalyticsPolicy";
	public static final String SYNCHRONIZATION_FREQUENCY_CONSTRAINT = "synchronization-frequency";

	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(SYNCHRONIZATION_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
	}};

	public SystemAnalyticsPolicy(ConstraintsBuilder constraintsBuilder) {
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
		// A null request also fails this instanceof test and gets IllegalArgumentException.
		if (!(request instanceof SystemAnalyticsPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of SystemAnalyticsPolicyRequest");
		}
		SystemAnalyticsPolicyRequest analyticsPolicyRequest = (SystemAnalyticsPolicyRequest) request;
		long timeSinceLastPush = analyticsPolicyRequest.getElapsedTime();  
		try {
			checkSynchronizationFrequency(timeSinceLastPush);
		} catch (ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}

	private void checkSynchronizationFrequency(long timeSinceLastPush) throws ConstraintViolationException {
		ConditionalConstraint frequencyConstraint = (ConditionalConstraint) getConstraint(SYNCHRONIZATION_FREQUENCY_CONSTRAINT);
		// A missing constraint or an elapsed time of -1 skips the check, so enforce returns
		// normally. Any other value, including 0, is passed to apply.
		if (frequencyConstraint != null && timeSinceLastPush != -1L) {
			frequencyConstraint.apply(timeSinceLastPush);
		}
	}
}
