/*
 * Base system manager that installs a downloaded system archive and publishes progress strings
 * while doing so. Callers must inject the file, preference and API services through the setters
 * before use, because the install and status methods dereference them. installSystem unpacks the
 * archive into a temp directory, replaces the system directory with it, and then records the
 * downloaded version and build as installed. On an I/O failure it rolls the downloaded markers
 * back to the installed ones.
 */
package com.quadaza.mowbly.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.quadaza.mowbly.android.util.ZipUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.system.AbstractSystemManager;

import java.io.IOException;

public abstract class SystemService extends AbstractSystemManager {

	protected static final String TAG = "SystemManager";
	protected static final Logger logger = Logger.getLogger();

	protected Context context;
	protected EnterpriseFileService fileService;
	protected EnterprisePreferenceService preferenceService;
	protected ApiService apiService;

	public SystemService(Context context) {
		this.context = context;
	}
	
	public void setFileService(EnterpriseFileService fileService) {
		this.fileService = fileService;
	}

	public void setPreferenceService(EnterprisePreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}
	
	public void setApiService(ApiService apiService) {
		this.apiService = apiService;
	}
	
	@Override
	public boolean isSystemInstalled() {
		return preferenceService.getSystem().isInstalled();
	}

	@Override
	public com.quadaza.mowbly.system.System getSystem() {
		return preferenceService.getSystem();
	}

	/**
	 * True once a system newer than the installed one has been downloaded; the splash then
	 * installs it.
	 */
	@Override
	public boolean isUpdateAvailable() {
		com.quadaza.mowbly.system.System system = getSystem();
		return system.getDownloadedBuild() > system.getBuild();
	}
	
	@Override
	public boolean installSystem(com.quadaza.mowbly.system.System system) {
		boolean status = false;
		publishProgress(context.getResources().getString(R.string.installing_system));
		try {

			// On a first install, accounts of this app's account type left over from before are
			// removed before anything is unpacked.
			if(!isSystemInstalled()) {
				logger.debug(TAG, "Checking existing accounts...");
				Account[] accounts = AccountManager.get(context).getAccounts();
				for (Account account : accounts) {
					if (account.type.equals(context
							.getString(R.string.account_type))) {
						logger.debug(TAG, "Removing account...");
	
						AccountManager.get(context).removeAccount(account, null,
								null);
					}
				}
			}

			logger.debug(TAG,
					"Extracting system to path "
							+ fileService.getTempSystemDir()
									.getAbsolutePath());
			// Unpacking into a temp directory first means a failed extraction throws before the
			// current system directory is deleted.
			ZipUtils.unzip(fileService.getSystem(), fileService.getTempSystemDir());

			// rename to system directory after successfully completing the update
			logger.debug(TAG, "Deleting existing system directory");
			fileService.deleteSystemDir();

			logger.debug(TAG, "Moving system temp directory to system directory");
			// renameTo signals failure by returning false rather than throwing, so that case is
			// turned into an IOException to reach the rollback path.
			if(!fileService.getTempSystemDir().renameTo(fileService.getSystemDir())) {
				throw new IOException("Could not move the system to " + fileService.getSystemDir());
			}

			logger.info(TAG,
					"Installed system to path " + fileService.getSystemDir());

			// set the installed date once the update is complete
			system.setInstalledOn();
			system.setVersion(system.getDownloadedVersion());
			system.setBuild(system.getDownloadedBuild());

			preferenceService.setSystem(system);
			status = true;
			
			logger.debug(TAG, "System updated to version "
					+ system.getVersion() + "[Build: "
					+ system.getBuild() + "]");


		  logger.info(TAG, "Installing system successful");		  
		  publishProgress(context.getResources().getString(
					R.string.installation_completed));		  
		} catch (IOException e) {
			// revert the downloaded version to the installed one
			system.setDownloadedVersion(system.getVersion());
			// Resetting the downloaded build to the installed one makes isUpdateAvailable false
			// again; for example, installed 5 and downloaded 6 becomes 5 and 5.
			system.setDownloadedBuild(system.getBuild());

			preferenceService.setSystem(system);
			logger.error(TAG, "Could not install system; Reason - " + e.getMessage());
			
			publishProgress(context.getResources().getString(
					R.string.installation_failed));		  			
		}
		finally {
			// This runs on both success and failure, so the temp directory and the downloaded
			// archive are removed either way, and a later update must download again.
			fileService.deleteTempSystemDir();
			fileService.deleteSystem();
		}
		return status;
	}

	@Override
	public boolean update() {
		publishProgress(context.getResources().getString(
				R.string.configuring_system));
		return super.update();
	}

}
