/*
 * Downloads a pack's archive from the API into the account's pack file, extracts it into the
 * account's pack directory and records its pages in preferences. Updating deletes the extracted
 * directory and installs again from the archive; revoking deletes the directory and clears the
 * pack's pages, preferences and documents. The file, preference and API services come in through
 * setters and must be set before any pack method runs. Account pack lists are stored through the
 * preference service, while anonymous packs are read once and then cached.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.util.ZipUtils;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.AbstractPackManager;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages mowbly packs
 *
 */
public class EnterprisePackManager extends AbstractPackManager {
    protected static final String TAG = "PackManager";
    protected Context context;
    protected EnterpriseFileService fileService;
    protected EnterprisePreferenceService preferenceService;
    protected ApiService apiService;
    protected static final Logger logger = Logger.getLogger();

    private ArrayList<Pack> anonymousPacks;

    public EnterprisePackManager(Context context) {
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
    protected void onChangeAccount(UserAccount userAccount) {
        super.onChangeAccount(userAccount);
        // After the base class handles the change, the pack list is reloaded from preferences for
        // the new account.
        setPacks(preferenceService.getAccountPacks(userAccount));
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void installPack(Pack pack, UserAccount userAccount) throws PackException {
		try {
		    ((EnterprisePageActivity) Mowbly.getPageActivity()).clearPageViewsCache(pack);
		    logger.debug(TAG, "Extracting " + pack + " to " + fileService.getAccountPackDir(userAccount, pack).getAbsolutePath());
		    // Reads the archive that downloadPack wrote, so a download must come first; the
		    // archive is deleted right after, so installing twice needs a fresh download.
		    ZipUtils.unzip(fileService.getAccountPack(userAccount, pack), fileService.getAccountPackDir(userAccount, pack));
		    fileService.deleteAccountPack(userAccount, pack);
            // The page list is taken from the directory just extracted, so it matches the
            // installed files.
            preferenceService.updateAccountPackPages(userAccount, pack, fileService.getAccountPackPages(userAccount, pack));
        }
        catch (IOException e) {
            logger.debug(TAG, "Extracting " + pack + " failed; Reason - " + e.getMessage());
            // Only the IOException message is kept in the PackException.
            throw new PackException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
	protected void persistPacks(Vector<Pack> packs, UserAccount userAccount) {
	    preferenceService.setAccountPacks(userAccount, packs);
	}

	/**
     * Persist anonymousPacks
     */
	protected void persistAnonymousPacks() {
	    preferenceService.setAnonymousPacks(anonymousPacks);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Vector<Pack> getAvailablePacks(UserAccount userAccount) throws AuthenticationException, PackException {
	    try {
	        return apiService.getAvailablePacksForAccount(userAccount);
	    }
        catch (IOException e) {
            throw new PackException(e.getMessage());
        }
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public ArrayList<Pack> getAnonymousPacks() {
		// Read from preferences on the first call only; later calls return the same list, which
		// persistAnonymousPacks writes back.
		if (anonymousPacks == null) anonymousPacks = preferenceService.getAnonymousPacks();
		return anonymousPacks;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void downloadPack(Pack pack, UserAccount userAccount) throws AuthenticationException, PackException {
        try {
            // Writes to the same account pack file that installPack unzips; the finally block
            // closes it even when the download fails.
            FileOutputStream fos = new FileOutputStream(fileService.getAccountPack(userAccount, pack));
            try {
                apiService.downloadAccountPack(userAccount, pack, fos);
            } finally {
                fos.close();
            }
        }
        catch (IOException e) {
            throw new PackException(e.getMessage());
        }
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void updatePack(Pack pack, UserAccount userAccount) throws PackException {
	    // If the old directory cannot be deleted, installation is not attempted.
	    if (!fileService.deleteAccountPackDir(userAccount, pack)) {
	        throw new PackException("Could not delete the pack");
	    }
        installPack(pack, userAccount);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void revokePack(Pack pack, UserAccount userAccount) throws PackException {
	    // A failed delete stops here, leaving pages, preferences and documents untouched.
	    if (!fileService.deleteAccountPackDir(userAccount, pack)) {
	        throw new PackException("Could not delete the pack");
	    }
	    preferenceService.clearAccountPackPages(userAccount, pack);
	    preferenceService.clearAccountPackPreferences(userAccount, pack);
        fileService.clearAccountPackDocuments(userAccount, pack);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean revokeAllPacks(UserAccount userAccount) throws PackException {
        Vector<Pack> packs = preferenceService.getAccountPacks(userAccount.getUsername());
        Enumeration<Pack> packEnum = packs.elements();
        // Each pack is revoked through the global pack manager; a PackException from any pack ends
        // the loop, and the stored list is then not emptied.
        PackManager packManager = EnterpriseMowbly.getPackManager();

        while(packEnum.hasMoreElements()) {
            Pack pack = packEnum.nextElement();
            packManager.revokePack(pack, userAccount);
        }

        // The stored pack list is replaced with an empty one only after every revoke succeeded.
        persistPacks(new Vector<Pack>(), userAccount);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClearAccountData(UserAccount userAccount) {
    }
}
