/*
 * Refreshes the locally stored system package. It reports progress, streams the download from
 * apiService into the file given by fileService, and on status 0 saves the System record through
 * preferenceService.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class EnterpriseSystemService extends SystemService {
	
	public EnterpriseSystemService(Context context) {
		super(context);
	}
	
	protected int downloadSystem(com.quadaza.mowbly.system.System system, FileOutputStream fos) throws IOException {
		// The server's library action writes a newer system into fos and gives 0, or -1 when the
		// installed build is current; the public method then stores the System or keeps it.
		return apiService.downloadSystem(system, fos);
	}
	
	@Override
	public int downloadSystem(com.quadaza.mowbly.system.System system) {

		logger.debug("SystemManager", "System current version " + system.getVersion() + "[Build: " + system.getBuild() + "]");
		logger.debug("SystemManager", "Downloading system");

		// Ends as 0 on success, 1 on an I/O failure, or any other value the download call
		// returned.
		int status;
		
		publishProgress(context.getResources().getString(R.string.downloading_system));

		try {
			FileOutputStream fos = new FileOutputStream(fileService.getSystem());
			status = downloadSystem(system, fos);
			fos.close();
			if(status == 0) {
				logger.info("SystemManager", "Downloading system successful");
				preferenceService.setSystem(system);
			} else {
				logger.info("SystemManager", "No system updates available");
			}
		} catch (IOException e) {
			// An IOException maps to status 1 and deletes the system file, so no partial download
			// is left behind.
			status = 1;
			fileService.deleteSystem();
			logger.fatal("SystemManager", "Could not download system; Reason - " + e.getMessage());
			publishProgress(context.getResources().getString(R.string.downloading_failed_network_error));
		}

		return status;
	}
	
}
