/*
 * Enforces database requests with two constraints: a boolean gate on database access and a
 * conditional check on the requested size. enforce rejects null or wrongly typed requests with
 * unchecked exceptions, then runs both checks in that order and wraps a
 * ConstraintViolationException in PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy to access a database.
 */
public class DatabasePolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "DatabasePolicy";
	
	public static final String 
			DATABASE_ACCESS_CONSTRAINT = "database_access",
			MAX_DATABASE_SIZE_CONSTRAINT = "max_database_size";

	
	/**
	 * Shared static definitions built once at class load; the access name maps to
	 * BooleanConstraint and the size name to ConditionalConstraint.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(MAX_DATABASE_SIZE_CONSTRAINT, ConditionalConstraint.class);
				add(DATABASE_ACCESS_CONSTRAINT, BooleanConstraint.class);
			}}; 

	public DatabasePolicy(ConstraintsBuilder builder) {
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
		if (!(request instanceof DatabasePolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of DatabasePolicyRequest");
		}
		DatabasePolicyRequest req = (DatabasePolicyRequest) request;
		try {
			// Access is checked first, so a denied request throws before its size is read from the
			// request or compared.
			checkDatabaseAccess();
			checkDatabaseSize(req.getDatabaseSize());
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	protected void checkDatabaseAccess() throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(DATABASE_ACCESS_CONSTRAINT);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * The long size is passed unchanged to the conditional constraint; with no constraint
	 * configured under this name, any size passes.
	 */
	protected void checkDatabaseSize(long databaseSize) throws ConstraintViolationException {
		ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(MAX_DATABASE_SIZE_CONSTRAINT);
		if (constraint != null) {
			constraint.apply(databaseSize);
		}
	}
	
}
