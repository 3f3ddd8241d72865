/*
 * Runs the foreground tasks, replacing each of the four base tasks with its policy-gated subclass
 * through the factory overrides, all sharing the policy store from EnterpriseMowbly. It also
 * starts a client policy update before the base tasks and keeps at most one such update running at
 * a time. Nothing runs when no service endpoint is configured.
 */
package com.quadaza.mowbly.android.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.policy.PolicyStore;

public class PolicyEnterpriseApplicationForegroundTasks extends
		EnterpriseApplicationForegroundTasks {

	protected Application mApplication;
	protected PolicyStore mPolicyStore;
	protected ClientPolicyUpdateTask mClientPolicyUpdateTask;

	public PolicyEnterpriseApplicationForegroundTasks(
			EnterprisePageActivity enterprisePageActivity) {
		super(enterprisePageActivity);
		mPolicyStore = EnterpriseMowbly.getPolicyStore();
		mApplication = enterprisePageActivity.getApplication();
	}

	@Override
	protected SystemUpdateTask createSystemUpdateTask() {
		return new PolicyBasedSystemUpdateTask(mPolicyStore,
				EnterpriseMowbly.getSystemManager());
	}

	@Override
	protected SystemAnalyticsSynchronizationTask createSystemAnalyticsSynchronizationTask() {
		return new PolicyBasedSystemAnalyticsSynchronizationTask(mPolicyStore,
				EnterpriseMowbly.getAnalyticsTracker());
	}

	@Override
	protected LogsSynchronizationTask createLogsSynchronizationTask() {
		return new PolicyBasedLogsSynchronizationTask(mPolicyStore,
				EnterpriseMowbly.getLogsPusher());
	}

	@Override
	protected CacheFilesClearTask createCacheFilesClearTask() {
		return new PolicyBasedCacheFilesClearTask(mPolicyStore);
	}

	protected ClientPolicyUpdateTask createClientPolicyUpdateTask() {
		return new ClientPolicyUpdateTask(mPolicyStore, mApplication);
	}

	private void doClientPolicyUpdateTask() {
		// A new update task is created only when none exists or the last one has FINISHED, because
		// an AsyncTask instance can execute only once. A pending or running update is left alone.
		if (mClientPolicyUpdateTask == null
				|| mClientPolicyUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mClientPolicyUpdateTask = createClientPolicyUpdateTask();
			mClientPolicyUpdateTask.execute();
		}
	}

	@Override
	public void run() {
		// The policy update and all base tasks run only when there is a service endpoint.
		if (EnterpriseMowbly.hasServiceEndpoint()) {
			// execute returns at once, so the base tasks start without waiting for the policy
			// update to finish.
			doClientPolicyUpdateTask();
			super.run();
		}
	}
}
