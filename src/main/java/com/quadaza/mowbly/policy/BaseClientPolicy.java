package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Base implementation of {@link ClientPolicy}. All the other client policies
 * should derive from this class.
 */
public abstract class BaseClientPolicy implements ClientPolicy {
	
	/**
	 * Client policy name.
	 */
	protected static final String POLICY_NAME = "ClientPolicy";
	
	/**
	 * Constraints builder.
	 */
	protected final ConstraintsBuilder mConstraintsBuilder;
	
	/**
	 * System manager policy.
	 */
	protected SystemManagerPolicy mSystemManagerPolicy;
	
	/**
	 * Accounts policy.
	 */
	protected AccountsPolicy mAccountsPolicy;
	
	/**
	 * Policy manager policy.
	 */
	protected PolicyManagerPolicy mPolicyManagerPolicy;
	
	/**
	 * System-Analytics policy.
	 */
	protected SystemAnalyticsPolicy mSystemAnalyticsPolicy;
	
	/**
	 * Client Files policy.
	 */
	protected ClientFilesPolicy mClientFilesPolicy;
	
	/**
	 * Client Logs policy.
	 */
	protected ClientLogsPolicy mClientLogsPolicy;
	
	/**
	 * Pin policy.
	 */
	protected PinPolicy mPinPolicy;
	
	/**
	 * Password Policy.
	 */
	protected PasswordPolicy mPasswordPolicy;
	
	/**
	 * Creates a new instance of {@link BaseClientPolicy}.
	 * 
	 * @param builder Constraints builder.
	 * @param context Context object.
	 */
	public BaseClientPolicy(ConstraintsBuilder builder, Context context) {
		// A single builder is shared by every sub-policy of this client policy.
		mConstraintsBuilder = builder;
		// Every sub-policy is created here, even before any data is built. The getters below
		// return these instances unless a derived class replaces them.
		mSystemManagerPolicy = new SystemManagerPolicy(mConstraintsBuilder);
		// AccountsPolicy needs the context to read its default clear-data timeout while building.
		mAccountsPolicy = new AccountsPolicy(mConstraintsBuilder, context);
		mPolicyManagerPolicy = new PolicyManagerPolicy(mConstraintsBuilder);
		mSystemAnalyticsPolicy = new SystemAnalyticsPolicy(mConstraintsBuilder);
		mClientFilesPolicy = new ClientFilesPolicy(mConstraintsBuilder);
		mClientLogsPolicy = new ClientLogsPolicy(mConstraintsBuilder);
		// PinPolicy also receives the context; the other sub-policies only take the builder.
		mPinPolicy = new PinPolicy(mConstraintsBuilder, context);
		mPasswordPolicy = new PasswordPolicy(mConstraintsBuilder);
	}
	
	/**
	 * Returns the policy name.
	 * 
	 * @return The policy name.
	 */
	public String getName() {
		// This name identifies the client policy as a whole. Each sub-policy reports its own name.
		return POLICY_NAME;
	}
	
	/**
	 * Builds this policy instance using the data specified.
	 * 
	 * @param data The data containing the policy information.
	 * 
	 * @throws PolicyBuildException in the event of an error
	 * building the policy.
	 */
	public abstract void build(String data) throws PolicyBuildException;
	
	/**
	 * Returns the system manager policy.
	 * 
	 * @return The {@link SystemManagerPolicy} object.
	 */
	public SystemManagerPolicy getSystemManagerPolicy() {
		return mSystemManagerPolicy;
	}
	
	/**
	 * Returns the accounts policy.
	 * 
	 * @return The {@link AccountsPolicy} object.
	 */
	public AccountsPolicy getAccountsPolicy() {
		return mAccountsPolicy;
	}
	
	/**
	 * Returns the policy manager policy.
	 * 
	 * @return The {@link PolicyManagerPolicy} object.
	 */
	public PolicyManagerPolicy getPolicyManagerPolicy() {
		return mPolicyManagerPolicy;
	}
	
	/**
	 * Returns the system-analytics policy.
	 * 
	 * @return The {@link SystemAnalyticsPolicy} object.
	 */
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy() {
		return mSystemAnalyticsPolicy;
	}
	
	/**
	 * Returns the client files policy.
	 * 
	 * @return The {@link ClientFilesPolicy} object.
	 */
	public ClientFilesPolicy getClientFilesPolicy() {
		return mClientFilesPolicy;
	}
	
	/**
	 * Returns the client logs policy.
	 * 
	 * @return The {@link ClientLogsPolicy} object.
	 */
	public ClientLogsPolicy getClientLogsPolicy() {
		return mClientLogsPolicy;
	}
	
	/**
	 * Returns the pin policy.
	 * 
	 * @return The {@link PinPolicy} object.
	 */
	public PinPolicy getPinPolicy() {
		return mPinPolicy;
	}
	
	/**
	 * Returns the password policy.
	 * 
	 * @return The {@link PasswordPolicy} object.
	 */
	public PasswordPolicy getPasswordPolicy() {
		return mPasswordPolicy;
	}
}
