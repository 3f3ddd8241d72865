/*
 * Background task that sends the active account's username, password and PIN to the server when a
 * preference flag marks the PIN as not yet synchronized, and clears that flag once the call
 * returns without an IOException.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

import java.io.IOException;

public class PinSynchronizationCheck extends AsyncTask<Void, Void, Void>{

	protected EnterprisePreferenceService preferenceService;
	
	public PinSynchronizationCheck() {
		// The cast throws ClassCastException if the registered preference service is not an
		// EnterprisePreferenceService.
		preferenceService = (EnterprisePreferenceService)
				EnterpriseMowbly.getPreferenceService();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		
		// With no active account, the task returns without reading or changing the flag.
		if (account == null) {
			return null;
		}
		
		boolean isOfflinePinSynchRequired = preferenceService.getOfflinePinBlockStatus();
		if(isOfflinePinSynchRequired){
			String username = account.getUsername();
			String password = account.getPassword();
			String PIN = account.getPinValue();
			// While offline, or when the sync fails, the flag stays set, so a later run retries.
			if(Mowbly.getNetworkService().isConnected()){
				//Sync PIN with server
				try {
					EnterpriseMowbly.getApiService().synchronizePin(username, 
							password, PIN);
					preferenceService.setOfflinePinBlockStatus(false);
				} catch (IOException e) {
				}
			}
		}
		
		
		return null;
	}

}
