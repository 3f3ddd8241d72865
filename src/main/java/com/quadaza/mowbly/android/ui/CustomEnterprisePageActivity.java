package com.quadaza.mowbly.android.ui;

import android.content.Intent;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.CustomEnterprisePreferenceService;

import java.util.List;

/**
 * Page activity that uses the custom splash screen and resets each account's first-time preference
 * when the app version changes.
 */
public class CustomEnterprisePageActivity extends EnterprisePageActivity {
	@Override
	protected Intent getSplashIntent() {
		return new Intent(this,
				CustomEnterpriseSplashActivity.class);
	}
	
	
	
	/**
	 * Called when a version change has been detected.
	 * @param previousVersion The version number before the change.
	 * @param newVersion The version number after the change.
	 */
	
	@Override
	protected void onVersionChange(int previousVersion, int newVersion) {
		// Null entries in the account list are skipped below, so they never reach
		// resetAccountFirstTime.
		List<UserAccount> userAccounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
		CustomEnterprisePreferenceService psvc = (CustomEnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		
		// First time user preference for all the user accounts
		
		for (UserAccount userAccount : userAccounts) {
			if (userAccount != null) {
				psvc.resetAccountFirstTime(userAccount);
			}
		}
		
		// An empty system counts as not installed, so the splash installs this version's system
		
		com.quadaza.mowbly.system.System system = systemService.getSystem();
		if (system != null) {
			psvc.setSystem(new com.quadaza.mowbly.system.System()); // Stores an empty System object
		}
		// Cached page views are dropped before the superclass handles the change, so pages are
		// built fresh after the version change.
		clearPageViewsCache();
		super.onVersionChange(previousVersion, newVersion);
	}
}
