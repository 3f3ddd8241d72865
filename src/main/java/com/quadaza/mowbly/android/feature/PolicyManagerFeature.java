/*
 * Reports the client's password and PIN policies from the enterprise policy store as JSON strings.
 * Both methods walk the policy's constraint definitions and look up each constraint by its
 * definition name. They add each constraint's cloud value as a string property, then serialize the
 * object with the shared Gson instance into a code 1 response. If any defined constraint is
 * missing, the whole call fails with code 0 and returns no partial result.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.policy.PasswordPolicy;
import com.quadaza.mowbly.policy.PinPolicy;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinition;
import com.google.gson.JsonObject;

public class PolicyManagerFeature extends BaseFeature
{
	public static final String NAME = "policymanager";

	public PolicyManagerFeature()
	{
		super(NAME);
	}

	@Method(args = {}, async = true)
	public Response getPasswordPolicy()
	{
		Response response = new Response();
		JsonObject passwordPolicy = new JsonObject();
		PasswordPolicy pwdPolicy = EnterpriseMowbly.getPolicyStore().getClientPolicy().getPasswordPolicy();
		ConstraintDefinition[] passwordPolicyConstraintDefinitions = pwdPolicy.getDefinitions().toArray();
		for(int i=0; i<passwordPolicyConstraintDefinitions.length; i++)
		{
			String currentConstraint = passwordPolicyConstraintDefinitions[i].getName();
			Constraint constraint = pwdPolicy.getConstraint(currentConstraint);
			// One missing constraint aborts the loop, and the properties already added are
			// discarded.
			if(constraint == null)
			{
				response.setCode(0);
				response.setError("No Password Policy");
				return response;
			}
			// String.valueOf stores every value as text, so a numeric cloud value of 8 becomes "8"
			// in the JSON.
			passwordPolicy.addProperty(currentConstraint, String.valueOf(constraint.getCloudValue()));
		}
		response.setCode(1);
		response.setResult(Mowbly.getGsonUtils().getGson().toJson(passwordPolicy));
		return response;
	}
	
	@Method(args = {}, async = true)
	public Response getPinPolicy()
	{
		Response response = new Response();
		JsonObject persistedPinPolicy = new JsonObject();
		PinPolicy pinPolicy = EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy();
		// Same walk as for the password policy, over the PIN policy's definitions, with "No Pin
		// Policy" as the failure message.
		ConstraintDefinition[] pinPolicyConstraintDefinitions = pinPolicy.getDefinitions().toArray();
		for(int i=0; i<pinPolicyConstraintDefinitions.length; i++)
		{
			String currentConstraint = pinPolicyConstraintDefinitions[i].getName();
			Constraint constraint = pinPolicy.getConstraint(currentConstraint);
			if(constraint == null)
			{
				response.setCode(0);
				response.setError("No Pin Policy");
				return response;
			}
			persistedPinPolicy.addProperty(currentConstraint, String.valueOf(constraint.getCloudValue()));
		}
		response.setCode(1);
		response.setResult(Mowbly.getGsonUtils().getGson().toJson(persistedPinPolicy));
		return response;
	}
}
