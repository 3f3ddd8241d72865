/*
 * Runs the system download only when the system manager policy allows it. The time since the
 * stored requestedAt, or -1, is passed to enforce before the inherited download runs.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.SystemManagerPolicy;
import com.quadaza.mowbly.policy.SystemManagerPolicyRequest;
import com.quadaza.mowbly.system.SystemManager;

public class PolicyBasedSystemUpdateTask extends SystemUpdateTask {

	protected PolicyStore mPolicyStore;

	public PolicyBasedSystemUpdateTask(PolicyStore policyStore,
			SystemManager systemManager) {
		super(systemManager);
		mPolicyStore = policyStore;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		final SystemManagerPolicy policy = mPolicyStore
				.getSystemManagerPolicy();
		Long requestedAt = (Long) mPolicyStore.getClientPolicyAttribute(policy,
				"requestedAt");
		final long elapsedTime = (requestedAt == null) ? -1L : System
				.currentTimeMillis() - requestedAt;

		try {
			policy.enforce(new SystemManagerPolicyRequest() {

				@Override
				public long getElapsedTime() {
					return elapsedTime;
				}
			});

			// requestedAt is stored whenever the download result is anything other than 1, for
			// example 0 or -1. A result of 1 keeps the previous timestamp.
			if (super.doInBackground(params) != 1)
				mPolicyStore.setClientPolicyAttribute(policy, "requestedAt",
						System.currentTimeMillis());
		} catch (PolicyViolationException pve) {
			mPolicyStore.getPolicyViolationHandler().handle(policy, pve);
		}

		// Returns -1 in every case, so callers never see the inherited download result.
		return -1;
	}
}
