/*
 * Enforces network requests with a single array constraint on the network type. enforce rejects
 * null and wrongly typed requests with unchecked exceptions, passes the request's network type as
 * a String to checkNetworkType, and rethrows a ConstraintViolationException as
 * PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy for network connectivity.
 */
public class NetworkPolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "NetworkPolicy";
	
	public static final String NETWORK_TYPE_CONSTRAINT = "network_type";

	/**
	 * Created once at class load and shared by every NetworkPolicy; its one entry maps
	 * network_type to ArrayConstraint.
	 */
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(NETWORK_TYPE_CONSTRAINT, ArrayConstraint.class);
	}}; 

	public NetworkPolicy(ConstraintsBuilder builder) {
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
		if (!(request instanceof NetworkPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of NetworkPolicyRequest");
		}
		NetworkPolicyRequest req = (NetworkPolicyRequest) request;
		try {
			checkNetworkType(req.getNetworkType());
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	/**
	 * Applies the String value to the named array constraint when one exists; with none
	 * configured, every network type passes. Overriding checkNetworkType changes the check without
	 * touching enforce.
	 */
	protected void checkArrayConstraint(String name, String value) throws ConstraintViolationException {
		ArrayConstraint constraint = (ArrayConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(value);
		}
	}

	protected void checkNetworkType(String networkType) throws ConstraintViolationException {
		checkArrayConstraint(NETWORK_TYPE_CONSTRAINT, networkType);
	}
	
}
