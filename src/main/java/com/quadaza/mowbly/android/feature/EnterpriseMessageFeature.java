/*
 * Wraps mail and text sending with a per-pack message policy check. Each send first runs
 * checkPolicy with flags naming its kind. When the pack's policy rejects the send, the violation
 * handler is told and the method returns null without calling the base sender; otherwise the base
 * feature does the sending. Packs without a policy are never checked.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.MessagePolicy;
import com.quadaza.mowbly.policy.MessagePolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;

public class EnterpriseMessageFeature extends MessageFeature {

	@Override
	@Method(args = {
		@Argument(name = "to", type = JsonArray.class),
		@Argument(name = "subject", type = String.class),
		@Argument(name = "body", type = String.class),
		@Argument(name = "cc", type = JsonArray.class),
		@Argument(name = "bcc", type = JsonArray.class)
	}, async = true)
	public Response sendMail(JsonArray to, String subject, String body, JsonArray cc, JsonArray bcc) {
		try {
			checkPolicy(false, true);
		} catch (PolicyViolationException pve) {
			return null;
		}
		return super.sendMail(to, subject, body, cc, bcc);
	}
	
	@Override
	@Method(args = {
		@Argument(name = "to", type = JsonArray.class),
		@Argument(name = "message", type = String.class),
		@Argument(name = "quiet", type = boolean.class)
	}, async = true, callback = true)
	public Response sendText(JsonArray to, String message, boolean quiet, String callbackId) {
		try {
			checkPolicy(true, false);
		} catch (PolicyViolationException pve) {
			return null;
		}
		return super.sendText(to, message, quiet, callbackId);
	}
	
	private void checkPolicy(final boolean isSMS, final boolean isEmail) throws PolicyViolationException {
		EnterpriseFeatureBinder binder = (EnterpriseFeatureBinder) this.binder;
		Pack pack = binder.getPack();
		if (pack == null || pack.getPolicy() == null) {
			return;
		}

		PolicyStore policyStore = EnterpriseMowbly.getPolicyStore();
		Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		
		// The SMS count is an attribute stored per account and per pack in the policy store. A
		// missing value counts as zero, and a stored value must be an Integer for the cast to
		// succeed.
		Object nVal = policyStore.getAccountPackPolicyAttribute(account, pack, "noOfSMS");
		int nSMSSent = 0;
		
		if (nVal != null) {
			nSMSSent = (Integer) nVal;
		}

		MessagePolicy policy = pack.getPolicy().getMessagePolicy();
		
		// Copied to a final local so the anonymous request can capture it.
		final int noOfSMSSent = nSMSSent;
		
		try {
			policy.enforce(new MessagePolicyRequest() {
	
				@Override
				public boolean isSMSRequest() {
					return isSMS;
				}
	
				@Override
				public boolean isEmailRequest() {
					return isEmail;
				}
	
				@Override
				public int getNumberOfSMSSent() {
					return noOfSMSSent;
				}
				
			});
		} catch (PolicyViolationException pve) {
			// The handler is called before the rethrow, so callers only catch the exception and
			// stop.
			EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, pack, policy, pve);
			throw pve;
		}
	}
	
}
