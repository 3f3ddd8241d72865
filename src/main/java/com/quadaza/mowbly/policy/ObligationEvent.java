/*
 * Captures one failed enforcement for obligation handlers: the policy, an optional account and
 * pack, a readable message, the violation's message text and a creation timestamp. When the
 * violation was caused by a ConstraintViolationException, the violated constraint and its
 * obligation types are also kept; otherwise both stay null.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;

/**
 * Event describing a failed policy enforcement and the obligations
 * of the violated constraint.
 */
public class ObligationEvent {
	
	public static final String TAG = "PolicyManager";
	
	protected Account mAccount;
	protected Pack mPack;
	protected Policy mPolicy;
	protected String mMessage;
	protected String mDescription;
	protected long mTimestamp;
	protected Constraint mConstraint;
	protected int[] mObligationTypes;

	public ObligationEvent(Policy policy, PolicyViolationException pve) {
		this(null, null, policy, pve);
	}
	
	/**
	 * policy and pve are required, and either being null throws NullPointerException; account and
	 * pack may be null. A null pack drops the "for" part of the message, which otherwise uses the
	 * pack's toString.
	 */
	public ObligationEvent(Account account, Pack pack, Policy policy, PolicyViolationException pve) {
		if (policy == null || pve == null) {
			throw new NullPointerException();
		}
		mAccount = account;
		mPack = pack;
		mPolicy = policy;
		if (mPack == null) {
			mMessage = "Enforcing " + mPolicy.getName() + " failed";
		} else {
			mMessage = "Enforcing " + mPolicy.getName() + " for " + mPack + " failed";
		}
		mDescription = pve.getMessage();
		mTimestamp = System.currentTimeMillis();
		Throwable t = pve.getCause();
		if (t != null && t instanceof ConstraintViolationException) {
			mConstraint = ((ConstraintViolationException)t).getConstraint();
			mObligationTypes = mConstraint.getObligations();
		}
	}
	
	public Policy getPolicy() {
		return mPolicy;
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
	public Pack getPack() {
		return mPack;
	}
	
	public Constraint getConstraint() {
		return mConstraint;
	}
	
	public String getTag() {
		return TAG;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Returns the array held in the field, which is null when the violation's cause was not a
	 * ConstraintViolationException.
	 */
	public int[] getObligationTypes() {
		return mObligationTypes;
	}
}
