/*
 * Enforces SMS and email requests with boolean permission constraints, a conditional limit on the
 * SMS count and a string constraint for the sender address. enforce tests the SMS branch first, so
 * a request reporting both kinds is checked only as SMS, and a request of neither kind passes.
 * Within a branch the checks run in order, and the first ConstraintViolationException is rethrown
 * as PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;
import com.quadaza.mowbly.policy.constraint.StringConstraint;

/**
 * Policy for sending messages.
 */
public class MessagePolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "MessagePolicy";
	
	public static final String 
			ALLOW_SMS_CONSTRAINT = "allow_sms",
			ALLOW_EMAIL_CONSTRAINT = "allow_email",
			MAX_SMS_CONSTRAINT = "max_sms",
			SILENT_SMS_CONSTRAINT = "silent_sms",
			SILENT_EMAIL_CONSTRAINT = "silent_email",
			SENDER_EMAIL_CONSTRAINT = "sender_email";

	
	/**
	 * Shared static definitions built once at class load; sender_email is the only
	 * StringConstraint, and max_sms the only ConditionalConstraint.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(ALLOW_SMS_CONSTRAINT, BooleanConstraint.class);
				add(ALLOW_EMAIL_CONSTRAINT, BooleanConstraint.class);
				add(MAX_SMS_CONSTRAINT, ConditionalConstraint.class);
				add(SILENT_SMS_CONSTRAINT, BooleanConstraint.class);
				add(SENDER_EMAIL_CONSTRAINT, StringConstraint.class);
				add(SILENT_EMAIL_CONSTRAINT, BooleanConstraint.class);
			}}; 

	public MessagePolicy(ConstraintsBuilder builder) {
		super(builder);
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
		if (request == null) {
			throw new NullPointerException("request cannot be null");
		}
		if (!(request instanceof MessagePolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of MessagePolicyRequest");
		}
		MessagePolicyRequest req = (MessagePolicyRequest) request;
		try {
			// For SMS, permission is checked before the count, so a request denied by allow_sms
			// throws before getNumberOfSMSSent is called or the limit is tested.
			if (req.isSMSRequest()) {
				checkSMSAllowed();
				checkMaxSMSAllowed(req.getNumberOfSMSSent());
				checkSilentSMS();
			} else if (req.isEmailRequest()) {
				checkEmailAllowed();
				checkSenderEmail();
				checkSilentEmail();
			}
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * Takes an int and passes it to the conditional constraint; as with the boolean checks, an
	 * absent constraint means any value passes.
	 */
	private void checkConditionalConstraint(String name, int value) throws ConstraintViolationException {
		ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(value);
		}
	}
	
	protected void checkSMSAllowed() throws ConstraintViolationException {
		checkBooleanConstraint(ALLOW_SMS_CONSTRAINT);
	}
	
	/**
	 * Adds one so the limit is tested against the count after this message: with 4 already sent,
	 * the constraint sees 5. At Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE.
	 */
	protected void checkMaxSMSAllowed(int numberOfSMSSent) throws ConstraintViolationException {
		checkConditionalConstraint(MAX_SMS_CONSTRAINT, numberOfSMSSent + 1);
	}
	
	protected void checkSilentSMS() throws ConstraintViolationException {}
	
	protected void checkEmailAllowed() throws ConstraintViolationException {
		checkBooleanConstraint(ALLOW_EMAIL_CONSTRAINT);
	}
	
	protected void checkSenderEmail() throws ConstraintViolationException {}
	protected void checkSilentEmail() throws ConstraintViolationException {}
}
