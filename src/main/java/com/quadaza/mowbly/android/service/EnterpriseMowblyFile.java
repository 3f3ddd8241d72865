/*
 * Resolves a script-supplied file path to a real File, scoped by username, client space and pack
 * id. Callers set the account and pack through the chained setters, then call getAbsoluteFile.
 * That method picks a root folder from the storage level and storage type, then resolves the
 * relative path inside it.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.pack.Pack;

import java.io.File;
import java.io.IOException;

public class EnterpriseMowblyFile extends MowblyFile {

	/**
	 * Fetched once when the class loads, so the app's file service must already be available and
	 * be an EnterpriseFileService at that time.
	 */
	protected static final EnterpriseFileService fileService;
	
	static {
		fileService = (EnterpriseFileService)EnterpriseMowbly.getFileService();
	}
	
	private String username;
	private String space;
	private long packId;
	
	public EnterpriseMowblyFile() {
		super();
		
		username = null;
		space = null;
		packId = EnterpriseMowbly.AnonymousId;
		
		storageLevel = EnterpriseFileService.LEVEL_PACK;
	}
	
	/**
	 * Copies only the path, level and type; username and space stay null until set, so set them
	 * before resolving.
	 */
	public EnterpriseMowblyFile(MowblyFile file) {
		super();
		
		username = null;
		space = null;
		packId = EnterpriseMowbly.AnonymousId;

		setPath(file.getPath());
		setStorageLevel(file.getStorageLevel());
		setStorageType(file.getStorageType());
	}
	
	public EnterpriseMowblyFile(String path) {
		super(path);

		username = null;
		space = null;
		packId = EnterpriseMowbly.AnonymousId;
	}
	
	public EnterpriseMowblyFile setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public EnterpriseMowblyFile setAccount(UserAccount account) {
		setUsername(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		return this;
	}
	
	public EnterpriseMowblyFile setSpace(String space) {
		this.space = space;
		return this;
	}
	
	public EnterpriseMowblyFile setPackId(long packId) {
		this.packId = packId;
		return this;
	}
	
	public EnterpriseMowblyFile setPack(Pack pack) {
		setSpace(EnterpriseMowbly.getClientSpace());
		setPackId(pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId);
		return this;
	}
	
	public File getAbsoluteFile() {
		File file;
		
		int storageLevel = getStorageLevel();
		int storageType = getStorageType();
		String path = getPath();
		
		// level 2 is an absolute path, level 3 the shared documents dir
		if (storageLevel == 2) {
			file = new File(path);
		} else {
			File dir = null;
			
			if (storageLevel == 3) {
				dir = fileService.getDocumentsDir(storageType);
			} else if (storageLevel == EnterpriseFileService.LEVEL_PACK) {
				dir = fileService.getAccountPackDocumentsDir(username, space, packId, storageType);
			} else {
				dir = fileService.getAccountApplicationDocumentsDir(username, space, storageType);
			}
			
			// A null or "/" path names the root folder itself.
			if (path == null || path.equals("/")) {
				file = dir;
			} else {
				file = resolveInside(dir, path);
			}
		}
		
		return file;
	}
	
	/**
	 * Compares canonical paths so that ".." segments or links cannot leave dir. With dir /d and
	 * path ../x, the target /x lacks the prefix /d/ and is rejected, while dir itself is allowed.
	 * Both failures surface as IllegalArgumentException.
	 */
	private static File resolveInside(File dir, String path) {
		File file = new File(dir, path);
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				throw new IllegalArgumentException("Path is outside of the storage directory");
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not resolve path; Reason - " + e.getMessage());
		}
		return file;
	}
}
