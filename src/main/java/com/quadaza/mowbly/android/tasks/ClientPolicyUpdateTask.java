package com.quadaza.mowbly.android.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PolicyManagerPolicy;
import com.quadaza.mowbly.policy.PolicyManagerPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.IOException;

public class ClientPolicyUpdateTask extends AsyncTask<Void, Void, Void> {

	protected static final String TAG = "ClientPolicyUpdateTask";
	protected static final Logger logger = Logger.getLogger();

	protected PolicyStore mPolicyStore;
	protected Application mApplication;

	public ClientPolicyUpdateTask(PolicyStore policyStore, Application application){
		mPolicyStore = policyStore;
		mApplication = application;
	}

	/**
	 * Refreshes the client policy when the policy manager policy's update frequency allows it,
	 * stamps it with the request time, then reapplies the log level. An IOException at any step
	 * skips the steps after it.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		final PolicyManagerPolicy policy = mPolicyStore.getPolicyManagerPolicy();
		Long requestedAt = (Long) mPolicyStore.getClientPolicyAttribute(policy, "requestedAt");
		// -1 when no request has been recorded, otherwise the milliseconds since the last one.
		final long elapsedTime = (requestedAt == null) ? -1L : System.currentTimeMillis() - requestedAt;
		try {
			policy.enforce(new PolicyManagerPolicyRequest() {

				@Override
				public long getElapsedTime() {
					return elapsedTime;
				}
			});
			mPolicyStore.updateClientPolicy();

			// The requestedAt stamp is written only after the update call returns without
			// throwing.
			mPolicyStore.setClientPolicyAttribute(policy, "requestedAt", System.currentTimeMillis());
			((EnterpriseMowbly) mApplication).updateLogLevel();
		} catch (PolicyViolationException pve) {
			mPolicyStore.getPolicyViolationHandler().handle(policy, pve);
		} catch (IOException e) {
			logger.warn(TAG, "Could not update the client policy; Reason - " + e.getMessage());
		}
		return null;
	}
}
