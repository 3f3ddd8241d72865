/*
 * Pushes analytics only when the system analytics policy allows it. The milliseconds since the
 * stored synchronizedAt, or -1 if there is none, go to enforce, and pushAnalytics runs only when
 * no PolicyViolationException is thrown.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.SystemAnalyticsPolicy;
import com.quadaza.mowbly.policy.SystemAnalyticsPolicyRequest;

import java.io.IOException;

public class PolicyBasedSystemAnalyticsSynchronizationTask extends
		SystemAnalyticsSynchronizationTask {

	protected PolicyStore mPolicyStore;

	public PolicyBasedSystemAnalyticsSynchronizationTask(
			PolicyStore policyStore, AnalyticsTracker analyticsTracker) {
		super(analyticsTracker);
		mPolicyStore = policyStore;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final SystemAnalyticsPolicy policy = mPolicyStore
				.getSystemAnalyticsPolicy();
		Long synchronizedAt = (Long) mPolicyStore.getClientPolicyAttribute(
				policy, "synchronizedAt");
		final long elapsedTime = (synchronizedAt == null) ? -1L : System
				.currentTimeMillis() - synchronizedAt;

		try {
			policy.enforce(new SystemAnalyticsPolicyRequest() {

				@Override
				public long getElapsedTime() {
					return elapsedTime;
				}
			});

			try {
				pushAnalytics();

				// Updated only after pushAnalytics succeeds. An IOException is swallowed and keeps
				// the previous timestamp, so the next enforce sees the older time.
				mPolicyStore.setClientPolicyAttribute(policy, "synchronizedAt",
						System.currentTimeMillis());
			} catch (IOException ex) {
			}

		} catch (PolicyViolationException pve) {
			// A violation skips the push entirely, and the violation handler decides what follows.
			mPolicyStore.getPolicyViolationHandler().handle(policy, pve);
		}

		return null;
	}
}
