/*
 * Gathers the device-level policy: build parses one JSON text into every sub-policy, and the
 * getters return those parts. Metadata is read and written through its own pair of methods rather
 * than through build.
 */
package com.quadaza.mowbly.policy;

/**
 * The client (device) level policy and its sub-policies.
 */
public interface ClientPolicy extends Policy {
	/**
	 * Builds every sub-policy from the client policy JSON.
	 */
	public void build(String data) throws PolicyBuildException;
	public ClientPolicyMetadata getMetadata();
	public void setMetadata(ClientPolicyMetadata metadata);
	public SystemManagerPolicy getSystemManagerPolicy();
	public AccountsPolicy getAccountsPolicy();
	public PolicyManagerPolicy getPolicyManagerPolicy();
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy();
	public ClientFilesPolicy getClientFilesPolicy();
	public ClientLogsPolicy getClientLogsPolicy();
	public PinPolicy getPinPolicy();
	public PasswordPolicy getPasswordPolicy();
}
