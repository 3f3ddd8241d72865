/*
 * Receives violations: one form for device-level policies, and one that also names the account and
 * pack whose policy was broken.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

/**
 * Reacts to a policy violation.
 */
public interface PolicyViolationHandler {
	public void handle(Policy policy, PolicyViolationException e);
	public void handle(Account account, Pack pack, Policy policy, PolicyViolationException e);
}
