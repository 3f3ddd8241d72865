/*
 * Starts the work done when an enterprise app comes to the foreground. run first checks the pin
 * timeout for an active account, then starts several background tasks and runs account removal
 * inline. It syncs notifications unless the active account's status flag is set. Each task comes
 * from an overridable factory method and is kept in a field, so a new one starts only after the
 * previous instance has finished. A pin timeout is measured from the preference service's pin
 * policy timestamp; on timeout the account's status flag is set and the pin page opens on the
 * activity's UI thread.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.policy.PinPolicy;
import com.quadaza.mowbly.policy.PinPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;

public class EnterpriseApplicationForegroundTasks implements ApplicationTasks{

	protected SystemUpdateTask mSystemUpdateTask;
	protected PacksUpdateTask mPacksUpdateTask;
	protected SystemAnalyticsSynchronizationTask mSystemAnalyticsSynchronizationTask;
	protected LogsSynchronizationTask mLogsSynchronizationTask;
	protected CacheFilesClearTask mCacheFilesClearTask;
	protected SyncNotificationsTask mSyncNotificationsTask;
	protected PinSynchronizationCheck mPinSynchronizationCheck;
	protected EnterprisePreferenceService preferenceService ;
	protected EnterprisePageActivity pageActivity;
	/**
	 * Milliseconds elapsed since the stored pin policy timestamp, set by pinTimeOutCheck just
	 * before the pin policy reads it; a stamp taken 5 minutes earlier gives 300000. Being static,
	 * it is shared by all instances.
	 */
	public static long timeStamp;
	protected PreferenceService mPreferenceService;

	public EnterpriseApplicationForegroundTasks(EnterprisePageActivity pageActivty){
		pageActivity =  pageActivty;
		mPreferenceService = EnterpriseMowbly.getPreferenceService();
	}

	/**
	 * The create methods are protected factories, so a subclass can supply its own tasks. Each
	 * call returns a fresh instance because an AsyncTask can be executed only once.
	 */
	protected PinSynchronizationCheck createPinSynchronizationCheck(){
		return new PinSynchronizationCheck();
	}

	protected SystemUpdateTask createSystemUpdateTask(){
		return new SystemUpdateTask(EnterpriseMowbly.getSystemManager());
	}

	protected PacksUpdateTask createPacksUpdateTask() {
		return new PacksUpdateTask(EnterpriseMowbly.getPackManager());
	}

	protected SystemAnalyticsSynchronizationTask createSystemAnalyticsSynchronizationTask() {
		return new SystemAnalyticsSynchronizationTask(EnterpriseMowbly.getAnalyticsTracker());
	}

	protected LogsSynchronizationTask createLogsSynchronizationTask() {
		return new LogsSynchronizationTask(EnterpriseMowbly.getLogsPusher());
	}

	protected CacheFilesClearTask createCacheFilesClearTask() {
		return new CacheFilesClearTask();
	}



	protected SyncNotificationsTask createSyncNotificationsTask(){
		return new SyncNotificationsTask();
	}


	/**
	 * Each do method starts a task only when there is none yet or the previous one is FINISHED. A
	 * PENDING or RUNNING task is left alone, so a task of the same kind never overlaps itself.
	 */
	private void doSystemUpdateTask() {
		if(mSystemUpdateTask == null || mSystemUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSystemUpdateTask = createSystemUpdateTask();
			mSystemUpdateTask.execute();
		}
	}

	private void doPackUpdateTask() {
		if(mPacksUpdateTask == null || mPacksUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mPacksUpdateTask = createPacksUpdateTask();
			mPacksUpdateTask.execute();
		}
	}

	private void doSystemAnalyticsSynchronizationTask() {
		if(mSystemAnalyticsSynchronizationTask == null || mSystemAnalyticsSynchronizationTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSystemAnalyticsSynchronizationTask = createSystemAnalyticsSynchronizationTask();
			mSystemAnalyticsSynchronizationTask.execute();
		}
	}

	private void doLogsSynchronizationTask() {
		if(mLogsSynchronizationTask == null || mLogsSynchronizationTask.getStatus() == AsyncTask.Status.FINISHED) {
			mLogsSynchronizationTask = createLogsSynchronizationTask();
			mLogsSynchronizationTask.execute();
		}
	}

	private void doCacheFilesClearTask() {
		if(mCacheFilesClearTask  == null || mCacheFilesClearTask.getStatus() == AsyncTask.Status.FINISHED) {
			mCacheFilesClearTask = createCacheFilesClearTask();
			mCacheFilesClearTask.execute();
		}
	}

	/**
	 * Runs synchronously on the caller's thread, and only when the preference service reports that
	 * a policy is present.
	 */
	private void doRemoveAccountsTask(){
		boolean policyNull = ((EnterprisePreferenceService) mPreferenceService).isPolicyNull();
		if(!policyNull){
			EnterpriseMowbly.getAccountRemover().remove();
		}

	}

	private void doSyncNotificationsTask() {
		if(mSyncNotificationsTask == null || mSyncNotificationsTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSyncNotificationsTask = createSyncNotificationsTask();
			mSyncNotificationsTask.execute();
		}
	}

	private void doPinSynchronizationCheck() {
		if(mPinSynchronizationCheck == null || mPinSynchronizationCheck.getStatus() == AsyncTask.Status.FINISHED) {
			mPinSynchronizationCheck = createPinSynchronizationCheck();
			mPinSynchronizationCheck.execute();
		}
	}

	/**
	 * Starts a pack update only when packs exist and either no account is active or the active
	 * account's status flag is false.
	 */
	public void checkForPackUpdates(){
		if(!EnterpriseMowbly.getPackManager().getPacks().isEmpty()){

			if(EnterpriseMowbly.getUserAccountManager().getActiveAccount()  == null ){
				doPackUpdateTask();
			}else{
				if(!(EnterpriseMowbly.getUserAccountManager().getActiveAccount().getStatus())){
					doPackUpdateTask();
				}
			}

		}
	}

	/**
	 * Needs an active account, which run checks before calling.
	 */
	public void pinTimeOutCheck(){
		final UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		boolean pinStatus = userAccount.getStatus();
		// A status flag that is already set opens the pin page right away, without enforcing the
		// policy.
		if(pinStatus){
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageActivity.openPinPage(null);
				}
			});
		}else{
			long prefTimeStamp = ((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService()).getPinPolicyTimeStamp();
			timeStamp = System.currentTimeMillis() - prefTimeStamp;
			Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			PinPolicy policy = EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy();
			try {
				// The request reports pin access and the elapsed time held in the static timeStamp
				// field.
				policy.enforce(new PinPolicyRequest(){
					@Override
					public boolean isPinAccess(){
						return true;
					}
					@Override
					public long getTimeStamp() {
						return timeStamp;

					}
				});
			} catch (PolicyViolationException e) {
				EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, null, policy, e);

				// Only a failure whose cause text names the time_out constraint sets the flag and
				// opens the pin page, and only when the pin info string is not the text "null".
				// Any other violation goes to the handler alone.
				if(e.getCause().toString().contains("Enforcing constraint time_out failed")){
					if(!(EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinInfoString()).equals("null")){
						userAccount.setStatus(true);
						pageActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pageActivity.openPinPage(null);
							}
						});
					}


				}
			}

		}
	}

	@Override
	public void run(){
		final UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		if(userAccount != null){
			pinTimeOutCheck();
		}
		doSystemUpdateTask();
		doPinSynchronizationCheck();
		doSystemAnalyticsSynchronizationTask();
		doLogsSynchronizationTask();
		doCacheFilesClearTask();
		doRemoveAccountsTask();
		// Notifications sync when no account is active or the account's status flag is false.
		if(userAccount == null || !userAccount.getStatus()){
			doSyncNotificationsTask();
		}
	}


}
