/*
 * Builds the client policy from one JSON document by turning each named section back into a JSON
 * string and passing it to the matching sub-policy inherited from BaseClientPolicy. Six sections
 * are required and two are optional, and the log level is applied after the logs section is built.
 * Every instance shares one JsonConstraintsBuilder created in the static block.
 */
package com.quadaza.mowbly.android.policy;

import android.content.Context;

import com.quadaza.mowbly.policy.BaseClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AndroidClientPolicy extends BaseClientPolicy {
	public Context context;

	private static final ConstraintsBuilder sConstraintsBuilder;

	static {
		// Created once per class load and passed to every instance's superclass constructor.
		sConstraintsBuilder = new JsonConstraintsBuilder();
	}

	private ClientPolicyMetadata mMetadata = new ClientPolicyMetadata();
	
	public AndroidClientPolicy(Context context) {
		// Passes null metadata, which setMetadata replaces with an empty ClientPolicyMetadata.
		this(null,context);
	}

	public AndroidClientPolicy(final ClientPolicyMetadata metadata,Context context) {
		super(sConstraintsBuilder,context);
		setMetadata(metadata);
	}

	@Override
	public void build(final String policyData) throws PolicyBuildException {
		// Text that is not JSON, or whose top level is not an object, throws here before any
		// sub-policy is touched.
		JsonObject policyJsonObject = new JsonParser().parse(policyData).getAsJsonObject();

		// All six required sections are read before any build call, so a missing key (get returns
		// null, and getAsJsonObject then throws NullPointerException) fails the whole build with
		// no sub-policy changed.
		String systemManagerPolicyData = policyJsonObject.get("System Manager").getAsJsonObject().toString();
		String accountsPolicyData = policyJsonObject.get("Accounts").getAsJsonObject().toString();
		String policyManagerPolicyData = policyJsonObject.get("Policy Manager").getAsJsonObject().toString();
		String systemAnalyticsPolicyData = policyJsonObject.get("Analytics").getAsJsonObject().toString();
		String clientFilesPolicyData = policyJsonObject.get("File").getAsJsonObject().toString();
		String clientLogsPolicyData = policyJsonObject.get("Logs").getAsJsonObject().toString();
		// May be null; it is only checked after the sub-policies are built.
		JsonElement logLevel = policyJsonObject.get("Logs").getAsJsonObject().get("level");
		mSystemManagerPolicy.build(systemManagerPolicyData);
		mAccountsPolicy.build(accountsPolicyData);
		mPolicyManagerPolicy.build(policyManagerPolicyData);
		mSystemAnalyticsPolicy.build(systemAnalyticsPolicyData);
		mClientFilesPolicy.build(clientFilesPolicyData);
		mClientLogsPolicy.build(clientLogsPolicyData);

		// Pin and password policies are optional
		if(policyJsonObject.get("Pinmanager") != null){
			JsonObject pinPolicy = policyJsonObject.get("Pinmanager").getAsJsonObject();
			String pinPolicyData = pinPolicy.toString();
			mPinPolicy.build(pinPolicyData);
		}

		if(policyJsonObject.get("Passwordmanager") != null){
			JsonObject passwordPolicy = policyJsonObject.get("Passwordmanager").getAsJsonObject();
			String passwordPolicyData = passwordPolicy.toString();
			mPasswordPolicy.build(passwordPolicyData);
		}


		if(logLevel!=null){
			// The level must be an object holding an integer "value"; for "level": {"value": 3}
			// the logs policy gets level 3. A level that is not an object throws
			// ClassCastException. This runs after mClientLogsPolicy.build, so it is the last level
			// set here.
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
		// Replacing null with an empty instance keeps getMetadata from ever returning null.
		mMetadata = (metadata == null) ? new ClientPolicyMetadata() : metadata;
	}
}
