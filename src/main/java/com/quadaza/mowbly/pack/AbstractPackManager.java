package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PackPolicy;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>A helper implementation for PackManager which handles the job of maintaining update consistencies across
 * different account switches. This maps to the persistence storage of the implementation.</p>
 * 
 */
public abstract class AbstractPackManager extends EventListenerAttachable implements PackManager,
        AccountActivityListener {

    // Logger
    private static final Logger logger = Logger.getLogger();
    private static final String TAG = "PackManager";

    protected static final int EVENT_PACK_DOWNLOADED = 1;
    protected static final int EVENT_PACK_DOWNLOAD_FAILED = 2;
    protected static final int EVENT_PACK_INSTALLED = 3;
    protected static final int EVENT_PACK_INSTALL_FAILED = 4;
    protected static final int EVENT_PACK_UPDATED = 5;
    protected static final int EVENT_PACK_UPDATE_FAILED = 6;
    protected static final int EVENT_PACK_UNINSTALLED = 7;
    protected static final int EVENT_PACK_UNINSTALL_FAILED = 8;
    protected static final int EVENT_PACK_REVOKED = 9;
    protected static final int EVENT_PACK_REVOKE_FAILED = 10;
    protected static final int EVENT_FETCH_UPDATES_FAILED = 11;
    protected static final int EVENT_UPDATES_METADATA_AVAILABLE = 12;
    protected static final int EVENT_UPDATES_INSTALLED = 13;
    protected static final int EVENT_UPDATES_INSTALL_FAILED = 14;

    private UserAccount account;

    private PackMap packs;

    /**
     * The manager starts with an empty map and registers itself for account events, so account
     * changes reach setAccount through onAccountUpdated and onAccountDeleted.
     */
    public AbstractPackManager() {
        packs = new PackMap();
        // Attach the default set of listeners.
        EnterpriseMowbly.getUserAccountManager().attachListener(this);
    }

    /**
     * Get the list of pack items.
     * 
     * @return packs.
     */
    public PackMap getPacks() {
        return packs;
    }

    /**
     * Set the account for pack management.
     * 
     * @param account set the new account.
     */
    public void setAccount(UserAccount account) {
        // onChangeAccount runs only on a real change, judged by UserAccount.equals. Null to null
        // does nothing, and clearing a set account passes null to onChangeAccount.
        if (this.account == null) {
            if (account != null) {
                onChangeAccount(account);
            }
        } else if (!this.account.equals(account)) {
            onChangeAccount(account);
        }
    }

    /**
     * Changes the account. Allows the subclasses to perform account/cloud specific cleanups if required.
     * 
     * @param account account to set as current.
     */
    protected void onChangeAccount(UserAccount account) {
        // Subclasses that override this must call super, or the current account used by every pack
        // operation stays unchanged.
        this.account = account;
    }

    /**
     * Update the specified pack for the current account.
     * 
     * @param pack pack to be updated.
     */
    public void updatePack(Pack pack) throws PackException {
        // Uses whatever account is current, which may be null.
        updatePack(pack, account);
    }

    /**
     * Uninstall the specified pack by revoking it for the current account.
     * 
     * @param pack pack to be uninstalled.
     */
    public void uninstallPack(Pack pack) throws PackException {
        revokePack(pack, account);
    }

    /**
     * Loads the available packs from the cloud and downloads the pending ones.
     * 
     * @return update successful or not.
     */
    public synchronized boolean update() {

        // Stays false when there is no account or when the fetch fails. Once the fetch succeeds it
        // ends up true, whatever the individual downloads return.
        boolean state = false;

        // If no account present, then just return false.
        if (account != null) {
            logger.info(TAG, "Fetching available packs for the user from cloud");
            Vector<Pack> availablePacks = null;
            try {
                availablePacks = getAvailablePacks(account);
                
                logger.debug(TAG, "Fetching available packs success");
                
                // if total packs is null then set it to default value.
                if (availablePacks == null) {
                    availablePacks = new Vector<Pack>();
                }
                
            } catch (PackException e) {
                logger.error(TAG, "Could not fetch available packs for the user; Reason - " + e.getMessage());
                dispatch(EVENT_FETCH_UPDATES_FAILED, new Object[] { e });
                return state;
                
            } catch (AuthenticationException e) {
                logger.error(TAG, "Could not fetch available packs for the user auth; Reason - " + e.getMessage());
                dispatch(EVENT_FETCH_UPDATES_FAILED, new Object[] { e });
                return state;
            }

            // Snapshot taken before merging. Its size decides below whether a new pack is appended
            // or inserted.
            Vector<Pack> oldPacks = packs.values();
            Pack pack;
            Pack oldPack;
            PackPolicy packPolicy;
            PackPolicy oldPackPolicy;
            int oldPackStatus;
            int oldIndex;
            int newIndex;

            Enumeration<Pack> availableEnum = availablePacks.elements();
            // Scan through each available item.
            while (availableEnum.hasMoreElements()) {
                pack = availableEnum.nextElement();
                // Looks up by packId and space, while the two indexOf calls use Pack.equals, which
                // compares packId alone. An index is -1 when the pack is absent.
                oldPack = packs.get(pack.getPackId(), pack.getSpace());
                oldIndex = packs.values().indexOf(pack);
                newIndex = availablePacks.indexOf(pack);
                if (oldPack != null) {

                    packPolicy = pack.getPolicy();
                    oldPackPolicy = oldPack.getPolicy();

                    // Update local database with the new policy if it is updated.
                    if (packPolicy != null && oldPackPolicy != null &&
                            packPolicy.getModifiedOn() > oldPackPolicy.getModifiedOn()) {
                        oldPack.setPolicy(packPolicy);
                        packs.add(oldPack);
                    }

                    // Metadata has changed... mark the pack as update pending.
                    if (pack.isModified(oldPack)) {
                        pack.setStatus(Pack.STATUS_UPDATE_PENDING);
                        packs.add(pack, oldIndex, newIndex);

                    } else {

                        oldPackStatus = oldPack.getStatus();

                        // If the pack has not been modified and the pack status is neither revoke_pending nor
                        // revoked the current status has to be maintained.
                        if (oldPackStatus != Pack.STATUS_REVOKE_PENDING &&
                                oldPackStatus != Pack.STATUS_REVOKED) {
                            // The new object takes the stored status, but the map keeps the stored
                            // entry unless the indices differ below.
                            pack.setStatus(oldPackStatus);

                        } else {
                            // A previously revoked or revoke-pending pack that reappears unchanged
                            // is scheduled for download again.
                            pack.setStatus(Pack.STATUS_UPDATE_PENDING);
                            packs.add(pack, oldIndex, newIndex);
                        }
                    }

                    // If the indices have changed then modify the available packs set accordingly.
                    if (oldIndex != newIndex) {
                        packs.add(pack, oldIndex, newIndex);
                    }
                    
                } else {

                    pack.setStatus(Pack.STATUS_NEW);

                    // Append directly when the new index lies beyond the old set of packs.
                    if (oldPacks.size() < newIndex) {
                        packs.add(pack);
                    } else {
                        packs.add(pack, oldIndex, newIndex);
                    }
                }
            }

            // Update unavailable apps as revoke pending.
            Enumeration<Pack> oldPackEnum = packs.values().elements();

            while (oldPackEnum.hasMoreElements()) {
                pack = oldPackEnum.nextElement();
                // Update only the packs that are not present in the cloud.
                if (!availablePacks.contains(pack) &&
                        pack.getStatus() != Pack.STATUS_REVOKED) {
                    setPackStatus(pack, Pack.STATUS_REVOKE_PENDING);
                }
            }

            // Update all changes into the persistent store.
            persistPacks();

            logger.debug(TAG,"Dispatching onUpdatesMetadataAvailable event");
            // Notify listeners for metadata update.
            dispatch(EVENT_UPDATES_METADATA_AVAILABLE, new Object[] { packs.values() });

            logger.info(TAG, "Downloading updates");

            // Array snapshot, because download replaces map entries while this loop runs.
            Pack[] packsArray = packs.toArray();
            // Download any pending packs from the store.
            for (int i = 0; i < packsArray.length; i++) {
                pack = packsArray[i];
                int status = pack.getStatus();

                if (status == Pack.STATUS_NEW || status == Pack.STATUS_UPDATE_PENDING) {

                    // Download the pack.
                    state = download(pack);
                    
                    if (state) {

                        // If the download was successful and it is a new pack.
                        if (status == Pack.STATUS_NEW) {
                            logger.debug(TAG, pack + " ready to be installed");
                        } else {
                            logger.debug(TAG, pack + " ready to be updated");
                        }
                    } else {
                        continue;
                    }
                }
            }

            state = true;
        }

        return state;
    }

    /**
     * Set the packs to the local store.
     * 
     * @param newPacks packs that has to replace the current packs.
     */
    public void setPacks(Vector<Pack> newPacks) {
        // Null counts as an empty list. Duplicates by packId and space collapse to the last one,
        // kept at the first one's position.
        if (newPacks == null) {
            newPacks = new Vector<Pack>();
        }
        PackMap newPacksMap = new PackMap();

        Enumeration<Pack> newPacksEnum = newPacks.elements();
        while (newPacksEnum.hasMoreElements()) {
            newPacksMap.add(newPacksEnum.nextElement());
        }

        setPacks(newPacksMap);
    }

    /**
     * Set the packs from the PackMap maintained by this pack manager.
     * 
     * @param packs for initializing the store.
     */
    public void setPacks(PackMap packs) {
        // Replaces the map without persisting it. Null becomes an empty map.
        if (packs == null) {
            packs = new PackMap();
        }
        this.packs = packs;
    }

    /**
     * Set the status of the pack no need to persist it into the store.
     * 
     * @param pack pack whose status is to be changed.
     * @param status status of this package.
     */
    protected void setPackStatus(Pack pack, int status) {
        // Replaces the entry with the same packId and space in place, or appends it.
        pack.setStatus(status);
        // update the status of the pack locally. Save state in is initiated
        // once all packs are processed.
        packs.add(pack);
    }

    /**
     * Persist the specified pack status change in the persistent storage.
     * 
     * @param pack pack whose status is to be changed.
     * @param status new status.
     */
    protected void setPackStatusAndPersist(Pack pack, int status) {
        // Set the status of the pack and persist into the data store.
        setPackStatus(pack, status);
        // Writes the whole set each time, not just this pack.
        persistPacks();
    }

    /**
     * Persist the current set of packs.
     */
    protected void persistPacks() {
        persistPacks(packs);
    }

    /**
     * Persist the specified packs.
     * 
     * @param packs to persist.
     */
    private void persistPacks(PackMap packs) {
        // Stored under the current account, which may be null.
        persistPacks(packs.values(), account);
    }

    /**
     * Download the specific package.
     * 
     * @param pack pack that has to be downloaded.
     * @return success, failure.
     */
    public boolean download(Pack pack) {

        // DOWNLOADING is persisted before the transfer so the store reflects work in progress. On
        // failure the status from before the call is restored and persisted.
        boolean state = true;
        int oldStatus = pack.getStatus();
        try {
            // update the current status to downloading
            setPackStatusAndPersist(pack, Pack.STATUS_DOWNLOADING);
            logger.info(TAG, "Downloading " + pack);
            downloadPack(pack, account);
            // Update the status of the pack to be downloaded.

            // Update the status according to the scenario
            if (oldStatus == Pack.STATUS_NEW) {
                setPackStatusAndPersist(pack, Pack.STATUS_DOWNLOADED);
            } else {
                setPackStatusAndPersist(pack, Pack.STATUS_UPDATE_DOWNLOADED);
            }

            dispatch(EVENT_PACK_DOWNLOADED, new Object[] { pack });
        } catch (PackException e) {
            // update the status to the older status
            logger.error(TAG, "Could not download " + pack + "; Reason - " + e.getMessage());
            setPackStatusAndPersist(pack, oldStatus);
            logger.debug(TAG, "Dispatching onPackDownloadFailed event for " + pack);
            dispatch(EVENT_PACK_DOWNLOAD_FAILED, new Object[] { pack, e });
            state = false;
        } catch (AuthenticationException e) {
            logger.error(TAG, "Could not download " + pack + "; Reason - " + e.getMessage());
            setPackStatusAndPersist(pack, oldStatus);
            logger.debug(TAG,"Dispatching onPackDownloadFailed event for " + pack);
            dispatch(EVENT_PACK_DOWNLOAD_FAILED, new Object[] { pack, e });
            state = false;
        }
        return state;
    }

    /*
     * (non-Javadoc)
     * @see com.quadaza.mowbly.pack.PackManager#install(com.quadaza.mowbly.pack.Pack)
     */
    public boolean install(Pack pack) {
        // UPDATING marks the pack during installation as well. On PackException the earlier status
        // is restored.
        boolean state = true;
        int oldStatus = pack.getStatus();
        try {
            logger.info(TAG, "Installing " + pack);
            setPackStatusAndPersist(pack, Pack.STATUS_UPDATING);
            installPack(pack, account);
            // on successfully getting install change the status to installed
            logger.info(TAG, "Installed " + pack);
            setPackStatusAndPersist(pack, Pack.STATUS_INSTALLED);
            logger.debug(TAG,"Dispatching onPackInstalled event for " + pack);
            // Dispatch the install event
            dispatch(EVENT_PACK_INSTALLED, new Object[] { pack });
        } catch (PackException e) {
            // if the app could not be installed then retain the old status.
            logger.error(TAG, "Could not install " + pack + "; Reason - " + e.getMessage());
            setPackStatusAndPersist(pack, oldStatus);
            logger.debug(TAG,"Dispatching onPackInstallFailed event for " + pack);
            dispatch(EVENT_PACK_INSTALL_FAILED, new Object[] { pack, e });
            state = false;
        }
        return state;
    }
    
    public boolean update(Pack pack) {
        // Goes through updatePack(Pack), which uses the current account. Only PackException is
        // caught.
        boolean state = true;
        int oldStatus = pack.getStatus();
        try {
            logger.info(TAG, "Updating " + pack);
            setPackStatusAndPersist(pack, Pack.STATUS_UPDATING);
            updatePack(pack);
            // on successful update change the status to installed
            logger.info(TAG, "Updated " + pack);
            setPackStatusAndPersist(pack, Pack.STATUS_INSTALLED);
            logger.debug(TAG,"Dispatching onPackUpdated event for " + pack);
            // Dispatch the update event
            dispatch(EVENT_PACK_UPDATED, new Object[] { pack });
        } catch (PackException e) {
            // if the app could not be updated then retain the old status.
            logger.error(TAG, "Could not update " + pack + "; Reason - " + e.getMessage());
            setPackStatusAndPersist(pack, oldStatus);
            logger.debug(TAG,"Dispatching onPackUpdateFailed event for " + pack);
            dispatch(EVENT_PACK_UPDATE_FAILED, new Object[] { pack, e });
            state = false;
        }
        return state;
    }

    /**
     * Uninstall the application from the cloud.
     * 
     * @param pack the package that has to be uninstalled.
     * @return true if successfully uninstalled else false.
     */
    public boolean uninstall(Pack pack) {
        // On success the pack stays in the map as REVOKED, whereas revoke removes it. On failure
        // the status is left unchanged.
        boolean state = true;
        try {
            uninstallPack(pack);
            setPackStatusAndPersist(pack, Pack.STATUS_REVOKED);
            // update the pack status and the register the pack as uninstalled.
            dispatch(EVENT_PACK_UNINSTALLED, new Object[] { pack });
        } catch (PackException e) {
            dispatch(EVENT_PACK_UNINSTALL_FAILED, new Object[] { pack, e });
            state = false;
        }

        return state;
    }

    /**
     * Contract with the pack manager to revoke the specific pack.
     * 
     * @param pack pack that has to be revoked.
     * @return true if revoked else not.
     */
    public boolean revoke(Pack pack) {

        boolean state = true;
        // The status is never changed before revokePack, so restoring it on failure re-adds the
        // same state and persists it.
        int oldStatus = pack.getStatus();
        try {
            logger.info(TAG, "Revoking " + pack);
            revokePack(pack, account);

            logger.info(TAG, "Revoked " + pack);
            // A successful revoke drops the pack from the map entirely.
            packs.remove(pack);

            persistPacks();
            logger.debug(TAG,"Dispatching onPackRevoked for " + pack);
            dispatch(EVENT_PACK_REVOKED, new Object[] { pack });
        } catch (PackException e) {
            logger.error(TAG, "Could not revoke " + pack + "; Reason - " + e.getMessage());
            setPackStatusAndPersist(pack, oldStatus);
            logger.error(TAG,"Dispatching onPackRevokeFailed event for " + pack);
            dispatch(EVENT_PACK_REVOKE_FAILED, new Object[] { pack, e });
            state = false;
        }

        return state;
    }

    /**
     * Revoke the packs pending revocation and install the downloaded packs.
     */
    public void doUpdate() {
        // Only REVOKE_PENDING and DOWNLOADED packs are acted on; UPDATE_DOWNLOADED packs are left
        // for update(Pack). Iterates a snapshot because revoke removes entries.
        int status;
        Pack pack;
        // Handle installation and revoke of packages from the system.
        Pack[] packsArray = packs.toArray();
        for (int i = 0; i < packsArray.length; i++) {
            pack = packsArray[i];
            status = pack.getStatus();

            if (status == Pack.STATUS_REVOKE_PENDING) {
                revoke(pack);

            } else if (status == Pack.STATUS_DOWNLOADED) {
                // Install packs that are downloaded but not installed.
                install(pack);
            }
        }
    }

    /**
     * Expected param layouts are: [pack] for success events, [pack, throwable] for per-pack
     * failures, [throwable] for fetch and install failures, and [Vector<Pack>] for metadata. Every
     * listener must be a PackEventListener or the cast throws. Unknown types are ignored.
     */
    @SuppressWarnings("unchecked")
    protected void dispatch(int type, Object[] param) {
        for (int i = 0; i < listeners.size(); i++) {
            PackEventListener listener = (PackEventListener) listeners.get(i);
            switch (type) {
                case EVENT_PACK_DOWNLOADED:
                    Pack pack = (Pack) param[0];
                    listener.onPackDownloaded(pack);
                    break;
                case EVENT_PACK_DOWNLOAD_FAILED:
                    pack = (Pack) param[0];
                    Throwable throwable = (Throwable) param[1];
                    listener.onPackDownloadFailed(pack, throwable);
                    break;
                case EVENT_PACK_INSTALLED:
                    pack = (Pack) param[0];
                    listener.onPackInstalled(pack);
                    break;
                case EVENT_PACK_INSTALL_FAILED:
                    pack = (Pack) param[0];
                    throwable = (Throwable) param[1];
                    listener.onPackInstallFailed(pack, throwable);
                    break;
                case EVENT_PACK_UPDATED:
                    pack = (Pack) param[0];
                    listener.onPackUpdated(pack);
                    break;
                case EVENT_PACK_UPDATE_FAILED:
                    pack = (Pack) param[0];
                    throwable = (Throwable) param[1];
                    listener.onPackUpdateFailed(pack, throwable);
                    break;
                case EVENT_PACK_UNINSTALLED:
                    pack = (Pack) param[0];
                    listener.onPackUninstalled(pack);
                    break;
                case EVENT_PACK_UNINSTALL_FAILED:
                    pack = (Pack) param[0];
                    throwable = (Throwable) param[1];
                    listener.onPackUninstallFailed(pack, throwable);
                    break;
                case EVENT_PACK_REVOKED:
                    pack = (Pack) param[0];
                    listener.onPackRevoked(pack);
                    break;
                case EVENT_PACK_REVOKE_FAILED:
                    pack = (Pack) param[0];
                    throwable = (Throwable) param[1];
                    listener.onPackRevokeFailed(pack, throwable);
                    break;
                case EVENT_FETCH_UPDATES_FAILED:
                    throwable = (Throwable) param[0];
                    listener.onFetchUpdatesFailed(throwable);
                    break;
                case EVENT_UPDATES_METADATA_AVAILABLE:
                    Vector<Pack> packs = (Vector<Pack>) param[0];
                    listener.onUpdatesMetadataAvailable(packs);
                    break;
                case EVENT_UPDATES_INSTALLED:
                    listener.onUpdatesInstalled();
                    break;
                case EVENT_UPDATES_INSTALL_FAILED:
                    throwable = (Throwable) param[0];
                    listener.onUpdatesInstallFailed(throwable);
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.quadaza.mowbly.android.accounts.AccountActivityListener#onAccountAdded
     * (com.quadaza.mowbly.android.accounts.UserAccount)
     */
    public void onAccountAdded(UserAccount account) {
    }

    /*
     * (non-Javadoc)
     * @see com.quadaza.mowbly.android.accounts.AccountActivityListener#onAccountUpdated(com
     * .quadaza.mowbly.android.accounts.UserAccount)
     */
    public void onAccountUpdated(UserAccount account) {
        // Switches to the updated account only if it differs from the current one.
        setAccount(account);
    }

    /*
     * (non-Javadoc)
     * @see com.quadaza.mowbly.android.accounts.AccountActivityListener#onAccountDeleted(com
     * .quadaza.mowbly.android.accounts.UserAccount, boolean)
     */
    public void onAccountDeleted(UserAccount account, boolean isCurrentAccount) {
        // Deleting an account other than the current one leaves the current account in place.
        if (isCurrentAccount) {
            setAccount(null);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quadaza.mowbly.android.accounts.AccountActivityListener#onSetActiveAccount(com.quadaza
     * .mowbly.android.accounts.UserAccount, com.quadaza.mowbly.android.accounts.UserAccount)
     */
    public void onSetActiveAccount(UserAccount oldAccount, UserAccount newAccount) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quadaza.mowbly.android.accounts.AccountActivityListener#onClearActiveAccount(com.quadaza
     * .mowbly.android.accounts.UserAccount)
     */
    public void onClearActiveAccount(UserAccount account) {
    }

    /**
     * Persist the pack specified in the list.
     * 
     * @param packs list of packs to be persisted.
     * @param account account the packs belong to.
     */
    protected abstract void persistPacks(Vector<Pack> packs, UserAccount account);
}
