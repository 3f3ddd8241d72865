package com.quadaza.mowbly.android.policy;

import android.content.Context;

import com.quadaza.mowbly.policy.BaseClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Client policy built from a single JSON document with one section per sub-policy. The constraints
 * builder is static and shared by all instances.
 */
public class AndroidClientPolicy extends BaseClientPolicy {
	public Context context;

	private static final ConstraintsBuilder sConstraintsBuilder;

	static {
		sConstraintsBuilder = new JsonConstraintsBuilder();
	}

	private ClientPolicyMetadata mMetadata = new ClientPolicyMetadata();
	
	public AndroidClientPolicy(Context context) {
		// A null metadata here becomes a fresh ClientPolicyMetadata.
		this(null,context);
	}

	public AndroidClientPolicy(final ClientPolicyMetadata metadata,Context context) {
		super(sConstraintsBuilder,context);
		setMetadata(metadata);
	}

	@Override
	public void build(final String policyData) throws PolicyBuildException {
		JsonObject policyJsonObject = new JsonParser().parse(policyData).getAsJsonObject();

		String mSystemManagerPolicyData = policyJsonObject.get("System Manager").getAsJsonObject().toString();
		String mAccountsPolicyData = policyJsonObject.get("Accounts").getAsJsonObject().toString();
		String mPolicyManagerPolicyData = policyJsonObject.get("Policy Manager").getAsJsonObject().toString();
		String mSystemAnalyticsPolicyData = policyJsonObject.get("Analytics").getAsJsonObject().toString();
		String mClientFilesPolicyData = policyJsonObject.get("File").getAsJsonObject().toString();
		String mClientLogsPolicyData = policyJsonObject.get("Logs").getAsJsonObject().toString();
		JsonElement logLevel = policyJsonObject.get("Logs").getAsJsonObject().get("level");
		mSystemManagerPolicy.build(mSystemManagerPolicyData);
		mAccountsPolicy.build(mAccountsPolicyData);
		mPolicyManagerPolicy.build(mPolicyManagerPolicyData);
		mSystemAnalyticsPolicy.build(mSystemAnalyticsPolicyData);
		mClientFilesPolicy.build(mClientFilesPolicyData);
		mClientLogsPolicy.build(mClientLogsPolicyData);

		// Pin and password policies are optional
		if(policyJsonObject.get("Pinmanager") != null){
			JsonObject pinPolicy = policyJsonObject.get("Pinmanager").getAsJsonObject();
			String mPinPolicyData = pinPolicy.toString();
			mPinPolicy.build(mPinPolicyData);
		}

		if(policyJsonObject.get("Passwordmanager") != null){
			JsonObject passwordPolicy = policyJsonObject.get("Passwordmanager").getAsJsonObject();
			String mPasswordPolicyData = passwordPolicy.toString();
			mPasswordPolicy.build(mPasswordPolicyData);
		}


		// When present, Logs.level must be an object with an integer "value". It is set after
		// mClientLogsPolicy.build, so this value is applied last.
		if(logLevel!=null){
			int levelValue = policyJsonObject.get("Logs").getAsJsonObject().getAsJsonObject("level").get("value").getAsInt();
			mClientLogsPolicy.setLogLevel(levelValue);
		}
	}

	@Override
	public ClientPolicyMetadata getMetadata() {
		return mMetadata;
	}

	@Override
	public void setMetadata(final ClientPolicyMetadata metadata) {
		// Null becomes a fresh instance, so getMetadata never returns null.
		mMetadata = (metadata == null) ? new ClientPolicyMetadata() : metadata;
	}
}
