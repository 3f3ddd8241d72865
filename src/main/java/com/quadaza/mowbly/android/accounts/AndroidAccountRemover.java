package com.quadaza.mowbly.android.accounts;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.BaseAccountRemover;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.policy.AccountsPolicy;
import com.quadaza.mowbly.policy.AccountsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.constraint.Constraint;

import java.io.IOException;

/**
 * Removes accounts queued for removal. The queue is loaded from preferences on construction and
 * written back through persistToRemoveAccounts.
 */
public class AndroidAccountRemover extends BaseAccountRemover {

	protected ApiService		mApiService;
	protected EnterprisePreferenceService mPreferenceService;
	protected long accountClearTimeout = 0;
	
	public AndroidAccountRemover(Context context, EnterprisePreferenceService preferenceService, ApiService apiService) {
		
		mPreferenceService = preferenceService;
		mApiService = apiService;
		setToRemoveAccounts(mPreferenceService.getToRemoveAccounts());
		//Get the client Policy on Account Clear Data
		Constraint constraint = EnterpriseMowbly.getPolicyStore().getAccountsPolicy().getConstraint("clear_data_after_logout");
		// The cloud value is parsed through its string form, so it must be a plain integer. A
		// missing constraint gives 0, and a non-numeric value throws from the constructor.
		this.accountClearTimeout = constraint != null? Long.parseLong(String.valueOf(constraint.getCloudValue())) : 0L;
		
	}

	@Override
	protected boolean remove(Account acc) throws IOException, PackException, PolicyViolationException {
		
		UserAccount account = (UserAccount)acc;
		// An empty password marks the server-side device removal as done. Blanking it only after
		// the call succeeds means that a retry repeats the call if it threw, and skips it
		// otherwise.
		if (!account.getPassword().equals("")) {
			// Account not deleted, so need to delete
			mApiService.removeUserDevice(acc);
			account.setPassword("");
		}
		
		//Validate the ClearDataOnLogout Policy
		Long deletedOn = acc.getDeletedOn();
		// A deletedOn of 0 clears the data at once, without consulting the policy.
		if(deletedOn == 0) {
			//We are asked to delete account immediately
			EnterpriseMowbly.clearAccountRelatedData(account);
		}else {
			//We should enforce here the client accounts policy from the policy store
			AccountsPolicy accPolicy = EnterpriseMowbly.getPolicyStore().getClientPolicy().getAccountsPolicy();
			try {
				//we should pass a AccountRequest to the Policy Enforcer
				//The current accounts count is always reported as 0
				accPolicy.enforce(new AccountsPolicyRequest(){
					@Override
					public int getCurrentAccountsCount() {
						return 0;
					}
					@Override
					public long getClearDataAfterLogout() {
						// Time since deletion in milliseconds. For example, deleted at 1000 and
						// checked at 61000 gives 60000. A policy violation propagates, and the
						// data is kept for a later attempt.
						return System.currentTimeMillis()- deletedOn;
					}
				});
				//We have successfully enforced the policy now, proceed to delete the account
				EnterpriseMowbly.clearAccountRelatedData(account);
			} catch (PolicyViolationException pe) {
				throw pe;	
			}
			
		}
		return true;
	}
	
	/**
	 * The below method persists the ToRemoveAccounts using the EnterprisePreferenceService
	 */
	@Override
	protected void persistToRemoveAccounts() {
		//Persisting the ToRemoveAccounts on the PreferenceService.
		mPreferenceService.setToRemoveAccounts(mToRemoveAccounts);
	}
	
}
