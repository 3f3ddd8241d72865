/*
 * Checks PIN access requests against constraints built from rules, and fills in defaults for two
 * constraints the rules may omit. enforce accepts only a PinPolicyRequest. For PIN access it
 * applies the access_pin constraint with true and then the time_out constraint with the request's
 * timestamp, rethrowing any ConstraintViolationException as PolicyViolationException. build reads
 * a string resource through the context field, so a usable context is needed before build runs.
 */
package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PinPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "PinPolicy";

	public static final String ALLOW_USER_TO_CHANGE_CONSTRAINT = "allow_user_to_change";
	public static final String MAX_ATTEMPTS_CONSTRAINT = "max_attempts";
	public static final String REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT = "remember_no_of_last_values";
	public static final String EXPIRY_TIME_CONSTRAINT = "expiry_time";
	public static final String ACCESS_PIN_CONSTRAINT = "access_pin";
	public static final String USE_PASSWORD_AS_PIN_CONSTRAINT  = "use_password_as_pin";
	public static final String USE_PIN_OFFLINE_CONSTRAINT = "use_pin_offline";
	public static final String TIME_OUT_CONSTRAINT = "time_out";

	/**
	 * Four names map to BooleanConstraint (allow_user_to_change, access_pin, use_password_as_pin,
	 * use_pin_offline) and four map to ConditionalConstraint. build also uses these definitions to
	 * create the default constraints.
	 */
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(ALLOW_USER_TO_CHANGE_CONSTRAINT, BooleanConstraint.class);
		add(EXPIRY_TIME_CONSTRAINT, ConditionalConstraint.class);
		add(TIME_OUT_CONSTRAINT, ConditionalConstraint.class);
		add(MAX_ATTEMPTS_CONSTRAINT, ConditionalConstraint.class);
		add(REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT, ConditionalConstraint.class);
		add(ACCESS_PIN_CONSTRAINT, BooleanConstraint.class);
		add(USE_PASSWORD_AS_PIN_CONSTRAINT, BooleanConstraint.class);
		add(USE_PIN_OFFLINE_CONSTRAINT, BooleanConstraint.class);
	}};

	/**
	 * This field is public and can be reassigned. build dereferences it to load the
	 * use_pin_offline default.
	 */
	public Context context;

	public PinPolicy(ConstraintsBuilder constraintsBuilder, Context context) {
		super(constraintsBuilder);
		this.context=context;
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
		// A null request also fails this instanceof test, so it gets IllegalArgumentException
		// rather than NullPointerException.
		if (!(request instanceof PinPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of PinPolicyRequest");
		}
		PinPolicyRequest pinRequest = (PinPolicyRequest) request; 
		// Requests that are not for PIN access return without applying any constraint.
		if (pinRequest.isPinAccess()) {
			try {
				// Access is checked first, so if both checks would fail, the reported violation
				// comes from access_pin.
				checkPinAccess();
				checkTimeOut(pinRequest.getTimeStamp());
			} catch (ConstraintViolationException e) {
				throw new PolicyViolationException(e);
			} 
		}
	}

	protected void checkPinAccess() throws ConstraintViolationException {
		// If the rules define no access_pin constraint, access passes. The cast relies on the
		// builder creating the class the definitions declare.
		BooleanConstraint accessPinConstraint = (BooleanConstraint)getConstraint(ACCESS_PIN_CONSTRAINT);
		if (accessPinConstraint != null) {
			accessPinConstraint.apply(true);
		}
	}

	protected void checkTimeOut(long timestamp) throws ConstraintViolationException{
		ConditionalConstraint timeOutConstraint = (ConditionalConstraint)getConstraint(TIME_OUT_CONSTRAINT);
		if (timeOutConstraint != null) {
			// A cloud value that reads as -1 skips the timeout check. Any other value applies the
			// constraint to the request timestamp.
			long time = ConditionalConstraint.getAsLong(timeOutConstraint.getCloudValue());
			if(time != -1L){
				timeOutConstraint.apply(timestamp); 
			}
		}
	}

	@Override
	public void build(String rules) throws PolicyBuildException {
		try {
			// The parent parse runs first, so the defaults below only fill in constraints the
			// rules did not supply and never replace parsed ones.
			super.build(rules);
			if(getConstraint(USE_PASSWORD_AS_PIN_CONSTRAINT)==null){
				Constraint passwordPinConstraint=getDefinitions().get(USE_PASSWORD_AS_PIN_CONSTRAINT).create();
				passwordPinConstraint.setCloudValue(false);
				mConstraints.add(passwordPinConstraint);
			}
			if(getConstraint(USE_PIN_OFFLINE_CONSTRAINT)==null){
				Constraint pinOfflineConstraint=getDefinitions().get(USE_PIN_OFFLINE_CONSTRAINT).create();
				// Boolean.valueOf returns true only for the text true in any letter case. Any
				// other resource text makes the default false.
				pinOfflineConstraint.setCloudValue(Boolean.valueOf(context.getResources().getString(R.string.use_pin_offline)));
				mConstraints.add(pinOfflineConstraint);
			}

		} catch (InstantiationException e) {
			throw new PolicyBuildException(e);
		} catch (IllegalAccessException e) {
			throw new PolicyBuildException(e);
		}
	}
}
