/*
 * Checks a contacts request against up to three boolean constraints, one each for read, write and
 * delete. enforce validates the request, picks the one branch that matches the request kind and
 * runs that constraint through checkBooleanConstraint. A ConstraintViolationException is rethrown
 * as PolicyViolationException, and a request that matches no kind passes with no check.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy for accessing a user's contacts.
 */
public class ContactsPolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "ContactsPolicy";
	
	public static final String 
			READ_CONTACT_CONSTRAINT = "read_contact",
			WRITE_CONTACT_CONSTRAINT = "write_contact",
			DELETE_CONTACT_CONSTRAINT = "delete_contact";

	
	/**
	 * Built once when the class loads, through the instance-initializer block of an anonymous
	 * subclass, and shared by every ContactsPolicy; each of the three names maps to
	 * BooleanConstraint.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(READ_CONTACT_CONSTRAINT, BooleanConstraint.class);
				add(WRITE_CONTACT_CONSTRAINT, BooleanConstraint.class);
				add(DELETE_CONTACT_CONSTRAINT, BooleanConstraint.class);
			}}; 

	public ContactsPolicy(ConstraintsBuilder builder) {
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
		if (!(request instanceof ContactsPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of ContactsPolicyRequest");
		}
		ContactsPolicyRequest req = (ContactsPolicyRequest) request;
		try {
			// Branches are tested in the order read, write, delete, so a request that reports more
			// than one kind is checked only for the first.
			if (req.isReadContactRequest()) {
				checkReadContactAccess();
			} else if (req.isWriteContactRequest()) {
				checkWriteContactAccess();
			} else if (req.isDeleteContactRequest()) {
				checkDeleteContactAccess();
			}
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	/**
	 * Skips the check when getConstraint returns null for the name; otherwise it applies true, and
	 * any violation propagates to enforce to be wrapped.
	 */
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	protected void checkReadContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(READ_CONTACT_CONSTRAINT);
	}
	
	protected void checkWriteContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(WRITE_CONTACT_CONSTRAINT);
	}
	
	protected void checkDeleteContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(DELETE_CONTACT_CONSTRAINT);
	}

}
