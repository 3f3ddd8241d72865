/*
 * The central place the policy code reads and writes. It hands out the client policy and its
 * sub-policies, refreshes the client policy from the server, and keeps attributes at three scopes:
 * device, account, and account plus pack. The first two are keyed by policy and attribute name.
 * Violations found against these policies go to the handler it returns.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

/**
 * Holds the client policy and the per-device, per-account and per-pack policy attributes.
 */
public interface PolicyStore {
	public ClientPolicy getClientPolicy();
	public PolicyManagerPolicy getPolicyManagerPolicy();
	public SystemManagerPolicy getSystemManagerPolicy();
	public AccountsPolicy getAccountsPolicy();
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy();
	public ClientFilesPolicy getClientFilesPolicy();
	public ClientLogsPolicy getClientLogsPolicy();

	/**
	 * Downloads, rebuilds and persists the client policy.
	 */
	public void updateClientPolicy() throws IOException;
	public PolicyViolationHandler getPolicyViolationHandler();
	/**
	 * Device-wide attribute, keyed by the policy's name together with attrName.
	 */
	public void setClientPolicyAttribute(Policy policy, String attrName, Object value);
	public Object getClientPolicyAttribute(Policy policy, String attrName);
	/**
	 * A null account means the anonymous account.
	 */
	public Object getAccountPolicyAttribute(Policy policy, Account account, String attrName);
	public void setAccountPolicyAttribute(Policy policy, Account account, String attrName, Object value);
	/**
	 * Drops every account-scoped attribute stored for that account.
	 */
	public void removeAccountPolicyAttributes(Account account);
	/**
	 * Pack-scoped attributes take no Policy, so within one account and pack the attribute name
	 * alone must keep different policies apart.
	 */
	public Object getAccountPackPolicyAttribute(Account account, Pack pack, String attrName);
	public void setAccountPackPolicyAttribute(Account account, Pack pack, String attrName, Object value);
}
