/*
 * Enforces location requests with two boolean constraints, gps_access and track, and also defines
 * provider, frequency and accuracy. enforce checks gps_access only when the request reports GPS
 * use. It then always calls the track, provider, frequency and accuracy checks in that order,
 * wrapping a ConstraintViolationException in PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy for accessing location.
 */
public class LocationPolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "LocationPolicy";
	
	public static final String 
			GPS_ACCESS_CONSTRAINT = "gps_access",
			TRACK_CONSTRAINT = "track",
			PROVIDER_CONSTRAINT = "provider",
			FREQUENCY_CONSTRAINT = "frequency",
			ACCURACY_CONSTRAINT = "accuracy";

	
	/**
	 * Built once at class load and shared; provider maps to ArrayConstraint, frequency and
	 * accuracy to ConditionalConstraint, and the other two to BooleanConstraint.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(GPS_ACCESS_CONSTRAINT, BooleanConstraint.class);
				add(TRACK_CONSTRAINT, BooleanConstraint.class);
				add(PROVIDER_CONSTRAINT, ArrayConstraint.class);
				add(FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
				add(ACCURACY_CONSTRAINT, ConditionalConstraint.class);
			}}; 

	public LocationPolicy(ConstraintsBuilder builder) {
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
		if (!(request instanceof LocationPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of LocationPolicyRequest");
		}
		LocationPolicyRequest req = (LocationPolicyRequest) request;
		try {
			// GPS use is the only request-dependent branch; a request not using GPS skips
			// gps_access but must still pass track.
			if (req.isUsingGPS()) {
				checkGPSAccess();
			}
			checkTrack();
			checkProvider();
			checkFrequency();
			checkAccuracy();
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	/**
	 * Looks up the named constraint and applies true; with nothing configured under the name the
	 * check passes, and a stored constraint of another type would raise a ClassCastException that
	 * enforce does not catch.
	 */
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	protected void checkGPSAccess() throws ConstraintViolationException {
		checkBooleanConstraint(GPS_ACCESS_CONSTRAINT);
	}
	
	protected void checkTrack() throws ConstraintViolationException {
		checkBooleanConstraint(TRACK_CONSTRAINT);
	}
	
	protected void checkProvider() throws ConstraintViolationException {}
	protected void checkFrequency() throws ConstraintViolationException {}
	protected void checkAccuracy() throws ConstraintViolationException {}
	
}
