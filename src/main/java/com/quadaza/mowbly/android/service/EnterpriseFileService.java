/*
 * Lays out the app's private storage under filesDir/Application. That tree holds a __updates
 * folder with the system zip, system and system_tmp folders, and per-user folders; each user
 * folder holds a client-space folder with pack archives and unpacked packs. Document folders per
 * user, space and pack id sit under the parent's documents dir for each storage type. Most getters
 * create their folder on demand. A null account maps to the anonymous name throughout.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

public class EnterpriseFileService extends FileService {
	
	/**
	 * Name of the folder that holds downloaded archives, both for the system and inside each
	 * account's space.
	 */
	public static final String UPDATES = "__updates";
	
	/**
	 * Storage level under which a file lives in its pack's documents folder; EnterpriseMowblyFile
	 * uses it as its default.
	 */
	public static final int LEVEL_PACK = 0;
	
	@Inject
	public EnterpriseFileService(@Named("Application") Context context) {
		super(context);
	}
	
	/**
	 * Removes the Application tree after the parent's cleanup, taking every account's packs and
	 * the system with it.
	 */
	public void cleanup() {
		super.cleanup();
		
		delete(getAppDir());
	}
	
	public File getAppDir() {
		return createDirectoryIfNotExists(new File(context.getFilesDir(),
				"Application"));
	}
	
	public File getSystemUpdatesDir() {
		return createDirectoryIfNotExists(new File(getAppDir(), UPDATES));
	}
	
	public File getSystem() {
		return new File(getSystemUpdatesDir(), "mowbly.zip");
	}
	
	public boolean deleteSystem() {
		return delete(getSystem());
	}
	
	public File getSystemDir() {
		return createDirectoryIfNotExists(new File(getAppDir(), "system"));
	}
	
	public File getTempSystemDir() {
		return createDirectoryIfNotExists(new File(getAppDir(), "system_tmp"));
	}
	
	public boolean deleteTempSystemDir() {
		return delete(getTempSystemDir());
	}
	
	public boolean deleteSystemDir() {
		return delete(getSystemDir());
	}
	
	private File getAccountDir(String username) {
		return createDirectoryIfNotExists(new File(getAppDir(), username));
	}
	
	private File getAccountDir(UserAccount account) {
		return getAccountDir(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
	}
	
	private File getAccountSpaceDir(String username, String space) {
		return createDirectoryIfNotExists(new File(getAccountDir(username), space));
	}
	
	/**
	 * The folder name comes from EnterpriseMowbly's client space, not from the pack, so all of an
	 * account's packs share one space folder.
	 */
	private File getAccountSpaceDir(UserAccount account, Pack pack) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		String space = EnterpriseMowbly.getClientSpace();
		return getAccountSpaceDir(username, space);
	}
	
	private File getAccountPackUpdatesDir(UserAccount account, Pack pack) {
		return createDirectoryIfNotExists(new File(getAccountSpaceDir(account, pack), UPDATES));
	}
	
	/**
	 * Builds the archive path only and does not create the file. For pack id 42 the result is
	 * Application/user/space/__updates/42.pack.
	 */
	public File getAccountPack(UserAccount account, Pack pack) {
		return new File(getAccountPackUpdatesDir(account, pack), pack.getPackId() + ".pack");
	}
	
	/**
	 * Unpacked packs are stored by pack name, while archives and document folders use the pack id.
	 */
	public File getAccountPackDir(UserAccount account, Pack pack) {
		return createDirectoryIfNotExists(new File(getAccountSpaceDir(account, pack), pack.getName()));
	}

	public boolean deleteAccountPack(UserAccount account, Pack pack) {
		return delete(getAccountPack(account, pack));
	}
	
	public boolean deleteAccountPackDir(UserAccount account, Pack pack) {
		return delete(getAccountPackDir(account, pack));
	}
	
	/**
	 * A missing file, bad JSON and a non-object top level all raise the same IOException, so
	 * callers handle one failure type.
	 */
	public JsonObject getAccountPackConfig(UserAccount account, Pack pack) throws IOException {
		File f = new File(getAccountPackDir(account, pack), "mowbly.cfg");
		if (!f.exists()) {
			throw new IOException("Could not read pack configuration");
		}
		
		try {
			String conf = read(f.getAbsolutePath());
			return new JsonParser().parse(conf).getAsJsonObject();
		} catch (JsonSyntaxException e) {
			throw new IOException("Could not read pack configuration");
		} catch (IllegalStateException e) {
			throw new IOException("Could not read pack configuration");
		}
	}
	
	public JsonArray getAccountPackPages(UserAccount account, Pack pack) throws IOException {
		return getAccountPackConfig(account, pack).get("pages").getAsJsonArray();
	}
	
	private File getAccountDocumentsDir(String username, int storageType) {
		File rootDir = getDocumentsDir(storageType);
		
		return createDirectoryIfNotExists(new File(rootDir, username));
	}
	
	public File getAccountApplicationDocumentsDir(String username, String space, int storageType) {
		File rootDir = getAccountDocumentsDir(username, storageType);
		
		return createDirectoryIfNotExists(new File(rootDir, space));
	}
	
	public File getAccountPackDocumentsDir(String username, String space, long packId, int storageType) {
		File rootDir = getAccountApplicationDocumentsDir(username, space, storageType);
		
		return createDirectoryIfNotExists(new File(rootDir, String.valueOf(packId)));
	}
	
	public File getAccountPackDocumentsDir(String username, Pack pack, int storageType) {
		String space = pack.getSpace();
		long packId = pack.getPackId();
		
		return getAccountPackDocumentsDir(username, space, packId, storageType);
	}
	
	/**
	 * Clears both storage types, 0 and 1; each getter creates the folder first, and then it is
	 * deleted.
	 */
	public void clearAccountPackDocuments(String username, String space, long packId) {
		delete(getAccountPackDocumentsDir(username, space, packId, 0));
		delete(getAccountPackDocumentsDir(username, space, packId, 1));
	}
	
	public void clearAccountPackDocuments(UserAccount account, Pack pack) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		String space = pack.getSpace();
		long packId = pack.getPackId();
		
		clearAccountPackDocuments(username, space, packId);
	}

	public void clearAccountDocuments(UserAccount account) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		
		delete(getAccountDocumentsDir(username, 0));
		delete(getAccountDocumentsDir(username, 1));
	}
	
	/**
	 * Removes the account's packs and settings folder and both of its document trees.
	 */
	public void cleanupAccount(UserAccount account) {
		delete(getAccountDir(account));
		clearAccountDocuments(account);
	}
	
	/**
	 * Deletes everything in the app's data folder, found as the parent of the cache folder. It
	 * keeps lib, and keeps shared_prefs unless includingPrefs is true.
	 */
	public void wipeData(boolean includingPrefs) {
		File cache = context.getCacheDir();
		File appDir = new File(cache.getParent());
		 if (appDir.exists()) {
	         String[] children = appDir.list();
	         for (String s : children) {
	        	if (!s.equals("lib") && (!s.equals("shared_prefs") || includingPrefs ) ) {
		            deleteDir(new File(appDir, s));
		         }
	         }
	     }
	}
}
