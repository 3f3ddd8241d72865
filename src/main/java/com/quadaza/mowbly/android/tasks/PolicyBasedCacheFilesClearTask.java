/*
 * Runs cache clearing only when the client files policy allows it. The time since the last
 * recorded clear goes to the policy, and the inherited clear runs and a new timestamp is stored
 * only if enforce raises no violation. A violation goes to the policy store's handler instead.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.policy.ClientFilesPolicy;
import com.quadaza.mowbly.policy.ClientFilesPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;

public class PolicyBasedCacheFilesClearTask extends CacheFilesClearTask {

	protected PolicyStore mPolicyStore;

	public PolicyBasedCacheFilesClearTask(PolicyStore policyStore) {
		mPolicyStore = policyStore;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final ClientFilesPolicy policy = mPolicyStore.getClientFilesPolicy();
		Long cacheClearedAt = (Long) mPolicyStore
				.getClientPolicyAttribute(policy, "cacheClearedAt");
		// -1 means no clear was recorded. For example, a clear at 1000 ms and a current time of
		// 61000 ms give 60000.
		final long cacheClearElapsedTime = (cacheClearedAt == null) ? -1L
				: System.currentTimeMillis() - cacheClearedAt;

		Void rc = null;
		try {
			policy.enforce(new ClientFilesPolicyRequest() {

				@Override
				public long getCacheClearElapsedTime() {
					return cacheClearElapsedTime;
				}
			});

			rc = super.doInBackground(params);

			mPolicyStore.setClientPolicyAttribute(policy, "cacheClearedAt",
					System.currentTimeMillis());
		} catch (PolicyViolationException pve) {
			mPolicyStore.getPolicyViolationHandler().handle(policy, pve);
		}

		return rc;
	}
}
