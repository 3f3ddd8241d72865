/*
 * Installs packs bundled in the app's raw packs resource, which is a JSON map from role name to a
 * list of packs. On an account's first call, getAvailablePacks copies and installs every pack
 * listed under one of the account's roles; later calls fall back to the parent's list.
 * installAnonymousPacks does the same for the anonymous account, keyed by its username, and
 * records the packs in the anonymous pack list. Read and parse failures are logged, not thrown.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.custom_enterprise.R;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CustomEnterprisePackManager extends EnterprisePackManager {

	public CustomEnterprisePackManager(Context context) {
		super(context);
	}
	
	/**
	 * Returns the bundled packs installed on the first call, and otherwise the parent's packs; an
	 * empty result becomes null, so callers must test for null.
	 */
	public Vector<Pack> getAvailablePacks(UserAccount account) throws AuthenticationException, PackException {
		Vector<Pack> returnPacks = new Vector<Pack>();
		
		CustomEnterprisePreferenceService cePrefService = (CustomEnterprisePreferenceService)preferenceService;
		
		CustomEnterpriseFileService ceFileService = (CustomEnterpriseFileService)fileService;
		
		// The flag is stored before installing, so if installing fails, later calls skip this
		// block and ask the parent.
		if (cePrefService.isAccountFirstTime(account)) {
			// mark account as no longer first time
			cePrefService.setAccountFirstTime(account);
			
			InputStream inputStream = context.getResources().openRawResource(R.raw.packs);
			try {
				String rolePacksString = ceFileService.readFromStream(inputStream);

				Type collectionType = new TypeToken<HashMap<String, ArrayList<Pack>>>(){}.getType();
				HashMap<String, ArrayList<Pack>> rolePacksMap =  EnterpriseMowbly.getGson().fromJson(rolePacksString, collectionType);
				
				Set<String> roles = rolePacksMap.keySet();
				
				ArrayList<Pack> packsToInstall = new ArrayList<Pack>();
				
				List<String> accountRoles = Arrays.asList(account.getRoles());
				
				// Roles must match exactly. A pack listed under two matching roles is added once,
				// because contains uses Pack equality: with roles sales and admin both listing
				// pack A, packsToInstall is [A].
				for(String role : roles) {
					if (accountRoles.contains(role)) {
						for(Pack pack : rolePacksMap.get(role)) {
							if (!packsToInstall.contains(pack)) {
								packsToInstall.add(pack);
							}
						}
					}
				}
				
				dispatch(EVENT_UPDATES_METADATA_AVAILABLE, new Object[]{
					new Vector<Pack>(packsToInstall)
				});
				
				for(Pack pack : packsToInstall) {
					installLocalPack(pack, account);
				}
				
				returnPacks.addAll(packsToInstall);
				
				// Reached only if every install succeeded; a PackException from installLocalPack
				// leaves this method uncaught.
				persistPacks();
			} catch (IOException ioe) {
				logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + ioe.getMessage());
			} catch (NullPointerException npe) {
				logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + npe.getMessage());
			}
		}
		
		
		if (returnPacks.size() == 0) {
			Vector<Pack> packs = super.getAvailablePacks(account);
			if (packs != null) {
				returnPacks.addAll(packs);
			}
		}
		
		if (returnPacks.size() == 0) {
			returnPacks = null;
		}
		
		return returnPacks;
	}
	
	/**
	 * Copies the bundled pack into the account's pack file, marks it downloaded, runs the parent's
	 * installPack and then marks it installed. An IOException at any step becomes a PackException,
	 * and the status stays at the last value set.
	 */
	public void installLocalPack(Pack pack, UserAccount account) throws PackException {
		logger.debug("PackManager", "Installing local pack " + pack.toString());

		try {
			CustomEnterpriseFileService ceFileService = (CustomEnterpriseFileService)fileService;
			
			FileOutputStream fos = new FileOutputStream(fileService.getAccountPack(account, pack));

			try {
				fileService.copy(ceFileService.openAssetPack(pack), fos);
			} finally {
				fos.close();
			}
			
			logger.debug("PackManager", "Copied local pack " + pack.toString());
			
			// pack is downloaded
			setPackStatus(pack, Pack.STATUS_DOWNLOADED);
			
			// installing pack
			installPack(pack, account);
			logger.debug("PackManager", "Installed local pack " + pack.toString());
			
			// pack is installed
			setPackStatus(pack, Pack.STATUS_INSTALLED);
		} catch (IOException e) {
			throw new PackException(e.getMessage());
		}
	}
	
	public void installAnonymousPacks() {
		CustomEnterpriseFileService ceFileService = (CustomEnterpriseFileService)fileService;
		InputStream inputStream = context.getResources().openRawResource(R.raw.packs);
		try {
			String rolePacksString = ceFileService.readFromStream(inputStream);

			Type collectionType = new TypeToken<HashMap<String, ArrayList<Pack>>>(){}.getType();
			HashMap<String, ArrayList<Pack>> rolePacksMap =  EnterpriseMowbly.getGson().fromJson(rolePacksString, collectionType);
	
			ArrayList<Pack> packsToInstall = new ArrayList<Pack>();
			
			UserAccount account = EnterpriseMowbly.getAnonymousAccount();
			
			ArrayList<Pack> anonymousPacks = getAnonymousPacks();
			
			// The anonymous packs are the map entry whose key equals the anonymous account's
			// username. With no such entry nothing is installed, but the anonymous list is still
			// persisted.
			ArrayList<Pack> anonymousRolePacks = rolePacksMap.get(account.getUsername());
			
			if (anonymousRolePacks != null) {
				for(Pack pack : anonymousRolePacks) {
					if (!packsToInstall.contains(pack)) {
						packsToInstall.add(pack);
					}
				}
				
				for(Pack pack : packsToInstall) {
					installLocalPack(pack, account);
					if (!anonymousPacks.contains(pack)) {
						anonymousPacks.add(pack);
					}
				}
			}
			
			persistAnonymousPacks();
		} catch (IOException ioe) {
			logger.error("PackManager", "Reading packs.cfg failed for anonymous; Reason - " + ioe.getMessage());
		} catch (PackException pe) {
			logger.error("PackManager", "Installing packs failed for anonymous; Reason - " + pe.getMessage());
		} catch (NullPointerException npe) {
			logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + npe.getMessage());
		}
	}
}
