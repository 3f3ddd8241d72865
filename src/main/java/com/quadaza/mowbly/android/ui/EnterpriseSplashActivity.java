/*
 * Installs or updates the system while the splash screen shows. It replaces the default
 * installation task with one that fetches the client policy before a fresh install. Progress
 * messages from the system manager are forwarded to the splash UI. After a successful update, the
 * policy's request time is reset.
 */
package com.quadaza.mowbly.android.ui;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.system.SystemManager;

import java.io.IOException;

public class EnterpriseSplashActivity extends SplashActivity {
	@Override
	protected InstallationTask createInstallationTask() {
		return new EnterpriseInstallationTask();
	}

	protected class EnterpriseInstallationTask
			extends SplashActivity.InstallationTask
			implements SystemManager.OnProgressListener {
		protected SystemService systemService;
		protected PolicyStore store;

		/**
		 * Registers itself as the progress listener, so any messages the system update reports
		 * reach the splash screen through onProgress.
		 */
		public EnterpriseInstallationTask() {
			super();
			systemService = EnterpriseMowbly.getSystemManager();
			systemService.setOnProgressListener(this);
			store = EnterpriseMowbly.getPolicyStore();
		}

		@Override
		protected boolean doOperation(Void... params) {
			boolean status = false;
			// On a fresh install a failed policy download stops the install and returns false
			// without calling update. A system that is already installed skips the policy fetch
			// and is marked to restart.
			if(!systemService.isSystemInstalled()) {
				// During fresh install, get the policy before doing a system update.
				try {
					store.updateClientPolicy();
					// Reset the requestedAt values
					store.setClientPolicyAttribute(store.getPolicyManagerPolicy(), "requestedAt", System.currentTimeMillis());
				} catch(IOException e) {
					Logger.getLogger().debug("PolicyManager", "Aborting system installation. Reason - Policy download failed " + e.getMessage());
					publishProgress(new String[] {"Aborting system installation. Reason - " + e.getMessage()});
					return status;
				}
			} else {
				setShouldRestart(true);
			}
			status = systemService.update();
			if (status) {
				// Reset the policy update schedule to the time when the system is installed.
				store.setClientPolicyAttribute(store.getSystemManagerPolicy(), "requestedAt", System.currentTimeMillis());
			}
			return status;
		}

		@Override
		public void onProgress(String message) {
			publishProgress(new String[] {message});
		}
	}
}
