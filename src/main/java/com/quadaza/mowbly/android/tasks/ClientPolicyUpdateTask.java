package com.quadaza.mowbly.android.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.policy.PolicyManagerPolicy;
import com.quadaza.mowbly.policy.PolicyStore;

import java.io.IOException;

public class ClientPolicyUpdateTask extends AsyncTask<Void, Void, Void> {

	protected PolicyStore mPolicyStore;
	protected Application mApplication;

	public ClientPolicyUpdateTask(PolicyStore policyStore, Application application){
		mPolicyStore = policyStore;
		mApplication = application;
	}

	/**
	 * Refreshes the client policy, stamps it with the request time, then reapplies the log level.
	 * An IOException at any step skips the steps after it.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			mPolicyStore.updateClientPolicy();

			// The requestedAt stamp is written only after the update call returns without
			// throwing.
			PolicyManagerPolicy policy = mPolicyStore.getPolicyManagerPolicy();
			mPolicyStore.setClientPolicyAttribute(policy, "requestedAt", System.currentTimeMillis());
			((EnterpriseMowbly) mApplication).updateLogLevel();
		} catch (IOException e) {}
		return null;
	}
}
