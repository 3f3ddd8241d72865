/*
 * Turns file options from page scripts into enterprise file locations. The parent builds a
 * MowblyFile from the options, and it is rewrapped as an EnterpriseMowblyFile. That file is given
 * the username and the pack that the preference service associates with the page, then resolved to
 * an absolute path or File.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonObject;

import java.io.File;

public class EnterpriseMowblyFileServiceUtil extends MowblyFileServiceUtil {
	
	protected final static int DEFAULT_STORAGE_LEVEL = EnterpriseFileService.LEVEL_PACK;
	
	@Override
	public EnterpriseMowblyFile fromFileOptions(JsonObject options) {
		return fromMowblyFile(super.fromFileOptions(options));
	}
	
	public EnterpriseMowblyFile fromMowblyFile(MowblyFile file) {
		return new EnterpriseMowblyFile(file);
	}
	
	/**
	 * A null pack from getAccountPagePack makes setPack use the anonymous pack id.
	 */
	public String getPathForFileOptions(JsonObject options, String username, EnterprisePage page) {
		EnterprisePreferenceService ps = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
		Pack pack = ps.getAccountPagePack(username, page);

		return fromFileOptions(options)
					.setUsername(username)
					.setPack(pack)
					.getAbsolutePath();
	}
	
	public String getPathForFileOptions(JsonObject options, UserAccount account, EnterprisePage page) {
		return getPathForFileOptions(options, account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName, page);
	}
	
	/**
	 * Same lookup as getPathForFileOptions but returns the File; a path that resolves outside the
	 * storage folder raises IllegalArgumentException here as well.
	 */
	public File getFileForOptions(JsonObject options, UserAccount account, EnterprisePage page) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		
		EnterprisePreferenceService ps = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
		Pack pack = ps.getAccountPagePack(username, page);
		
		return fromFileOptions(options)
					.setUsername(username)
					.setPack(pack)
					.getAbsoluteFile();
	}
}
