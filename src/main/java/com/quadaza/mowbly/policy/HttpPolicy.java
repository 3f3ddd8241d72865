/*
 * Enforces HTTP requests with one boolean access gate and four array constraints covering network
 * type, protocol, blacklist and whitelist. enforce runs all five checks on every valid request, in
 * a fixed order. The first ConstraintViolationException stops the rest and is rethrown as
 * PolicyViolationException. Two checkArrayConstraint overloads feed the array constraint either an
 * int (network type, protocol) or a String (the URL).
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy for accessing HTTP resources.
 */
public class HttpPolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "HttpPolicy";
	
	public static final String 
			HTTP_ACCESS_CONSTRAINT = "http_access",
			WHITELISTED_URLS_CONSTRAINT = "whitelisted_urls",
			BLACKLISTED_URLS_CONSTRAINT = "blacklisted_urls",
			PROTOCOLS_CONSTRAINT = "protocols",
			NETWORK_TYPE_CONSTRAINT = "network_type";


	/**
	 * Created once at class load and shared by all instances; every name except http_access maps
	 * to ArrayConstraint.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(HTTP_ACCESS_CONSTRAINT, BooleanConstraint.class);
				add(WHITELISTED_URLS_CONSTRAINT, ArrayConstraint.class);
				add(PROTOCOLS_CONSTRAINT, ArrayConstraint.class);
				add(BLACKLISTED_URLS_CONSTRAINT, ArrayConstraint.class);
				add(NETWORK_TYPE_CONSTRAINT, ArrayConstraint.class);
			}}; 

	public HttpPolicy(ConstraintsBuilder builder) {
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
		if (!(request instanceof HttpPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of HttpPolicyRequest");
		}
		HttpPolicyRequest req = (HttpPolicyRequest) request;
		try {
			// The order decides which constraint gets reported: access, network type, protocol,
			// blacklist, whitelist. A URL rejected by the blacklisted_urls constraint is reported
			// as that violation, and the whitelist is never consulted; the same URL string goes to
			// both.
			checkHttpAccess();
			checkNetworkType(req.getNetworkType());
			checkProtocols(req.getProtocol());
			checkBlacklistedUrls(req.getUrl());
			checkWhitelistedUrls(req.getUrl());
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}

	protected void checkHttpAccess() throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(HTTP_ACCESS_CONSTRAINT);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * Serves the URL lists; when no constraint is stored under the name the check passes, and a
	 * stored constraint that is not an ArrayConstraint would throw ClassCastException, which
	 * enforce does not catch.
	 */
	protected void checkArrayConstraint(String name, String value) throws ConstraintViolationException {
		ArrayConstraint constraint = (ArrayConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(value);
		}
	}
	
	/**
	 * Used for network type and protocol; Java chooses this overload at compile time from the int
	 * argument, so passing a String would select the other one.
	 */
	protected void checkArrayConstraint(String name, int value) throws ConstraintViolationException {
		ArrayConstraint constraint = (ArrayConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(value);
		}
	}
	
	protected void checkNetworkType(int networkType) throws ConstraintViolationException {
		checkArrayConstraint(NETWORK_TYPE_CONSTRAINT, networkType);
	}
	
	protected void checkProtocols(int protocol) throws ConstraintViolationException {
		checkArrayConstraint(PROTOCOLS_CONSTRAINT, protocol);
	}
	
	protected void checkBlacklistedUrls(String url) throws ConstraintViolationException {
		checkArrayConstraint(BLACKLISTED_URLS_CONSTRAINT, url);
	}
	
	protected void checkWhitelistedUrls(String url) throws ConstraintViolationException {
		checkArrayConstraint(WHITELISTED_URLS_CONSTRAINT, url);
	}
	
}
