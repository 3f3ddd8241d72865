/*
 * Pushes logs only when the client logs policy allows it. The elapsed time since the stored
 * synchronizedAt goes to enforce, and a violation is routed to the store's violation handler
 * instead of pushing.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.policy.ClientLogsPolicy;
import com.quadaza.mowbly.policy.ClientLogsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.IOException;

public class PolicyBasedLogsSynchronizationTask extends
		LogsSynchronizationTask {

	protected PolicyStore mPolicyStore;

	public PolicyBasedLogsSynchronizationTask(PolicyStore policyStore,
			LogsPusher logsPusher) {
		super(logsPusher);
		mPolicyStore = policyStore;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final ClientLogsPolicy policy = mPolicyStore.getClientLogsPolicy();
		Long synchronizedAt = (Long) mPolicyStore.getClientPolicyAttribute(
				policy, "synchronizedAt");
		// -1 means the logs were never synchronized; otherwise this is the number of milliseconds
		// since the last success.
		final long elapsedTime = (synchronizedAt == null) ? -1L : System
				.currentTimeMillis() - synchronizedAt;

		try {
			policy.enforce(new ClientLogsPolicyRequest() {

				@Override
				public long getElapsedTime() {
					return elapsedTime;
				}
			});

			try {
				pushLogs();

				// Reached only when pushLogs returns normally, so a failed push keeps the old
				// timestamp and the next run sees a longer elapsed time.
				mPolicyStore.setClientPolicyAttribute(policy, "synchronizedAt",
						System.currentTimeMillis());
			} catch (IOException ex) {
			}

		} catch (PolicyViolationException pve) {
			mPolicyStore.getPolicyViolationHandler().handle(policy, pve);
		}

		return null;
	}

}
