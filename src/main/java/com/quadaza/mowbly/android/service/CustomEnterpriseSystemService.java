/*
 * Installs the system bundle from app assets instead of downloading it when no system is installed
 * yet. The asset is copied into the given stream, build, version and update time come from string
 * resources, anonymous packs are installed, and the method returns status 0. If the asset cannot
 * be opened or copied, anonymous packs are still installed and the parent's download runs. An
 * installed system always goes to the parent.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.res.Resources;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.custom_enterprise.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomEnterpriseSystemService extends EnterpriseSystemService {

	public CustomEnterpriseSystemService(Context context) {
		super(context);
	}
	
	public int downloadSystem(com.quadaza.mowbly.system.System system, FileOutputStream fos) throws IOException {
		int status = 0;

		if (!isSystemInstalled()) {
			
			CustomEnterpriseFileService ceFileService = (CustomEnterpriseFileService)fileService;
			
			CustomEnterprisePackManager packManager = (CustomEnterprisePackManager)EnterpriseMowbly.getPackManager();
			
			try{
				fileService.copy(ceFileService.openAssetSystem(system), fos);
				
				Resources resources = context.getResources();
				
				// A resource that is not a number throws NumberFormatException, which the
				// IOException handler below does not catch.
				system.setDownloadedBuild(Integer.parseInt(resources.getString(R.string.system_build)));
				system.setDownloadedVersion(resources.getString(R.string.system_version));
				system.setUpdatedOn(Long.parseLong(resources.getString(R.string.system_updated_on)));
				
				packManager.installAnonymousPacks();
			} catch (IOException ioe) {
				logger.fatal("SystemManager", "Could not find system; Reason - " + ioe.getMessage());
				packManager.installAnonymousPacks();
				status = super.downloadSystem(system, fos);
			}
		} else {
			status = super.downloadSystem(system, fos);
		}
		
		return status;
	}
}
