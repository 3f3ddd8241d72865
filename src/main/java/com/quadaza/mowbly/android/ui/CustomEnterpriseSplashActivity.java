/*
 * Supplies the splash screen's installation task. When no system is installed yet, the background
 * step installs one through the system service's update and returns that result; otherwise it
 * defers to the enterprise installation task.
 */
package com.quadaza.mowbly.android.ui;

import com.quadaza.mowbly.log.Logger;

public class CustomEnterpriseSplashActivity extends EnterpriseSplashActivity {

	@Override
	protected InstallationTask createInstallationTask() {
		return new CustomEnterpriseInstallationTask();
	}
	
	protected class CustomEnterpriseInstallationTask extends EnterpriseInstallationTask {
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.getLogger().debug("SystemManager", "Installing local system");
			return !systemService.isSystemInstalled() ?
					Boolean.valueOf(systemService.update()) : 
					super.doInBackground(params);
		}		
	}

}
