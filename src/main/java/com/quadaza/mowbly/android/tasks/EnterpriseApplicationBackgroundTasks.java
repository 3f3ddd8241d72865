/*
 * When an account is active, records that account's username and stamps the pin policy time in the
 * preference service. Any IOException is logged together with the last recorded username.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.log.Logger;

import java.io.IOException;

public class EnterpriseApplicationBackgroundTasks implements ApplicationTasks{
	
	private static final Logger logger = Logger.getLogger();
	/**
	 * Static, so the value is shared by all instances and stays set after run returns; the error
	 * log reads it.
	 */
	private static String userName;
	protected EnterprisePreferenceService preferenceService ;
	
	protected void setPinTimeStamp() throws IOException {
		EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		preferenceService.setPinPolicyTimeStamp();	
	}

	@Override
	public void run() {
		try {
			final UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			if(userAccount != null){
				userName = userAccount.getUsername();
				setPinTimeStamp();	
			}
			
			
		} catch (IOException e) {
			logger.error("Enterprise Application Foreground Tasks", "failed for"+userName +";Reason - "+e.getMessage());
		}

	}

}
