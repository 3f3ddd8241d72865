package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.event.EventListenerAttachableInterface;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Standard methods for an package manager implementation on Android. This component will maintain the set
 * of packages deployed in the device and provide methods to install, revoke, update the packs
 * associated with the device.
 */
public interface PackManager extends EventListenerAttachableInterface {

    /**
     * Get the currently managed set of packs.
     * 
     * @return set of packs managed by this manager.
     */
    PackMap getPacks();

    /**
     * Set the account whose packs are managed.
     * 
     * @param account if being set.
     */
    void setAccount(UserAccount account);

    /**
     * Get the list of apps that doesn't have any state maintained in the cloud.
     * 
     * @return list of packs.
     */
    ArrayList<Pack> getAnonymousPacks();

    /**
     * Fetch available packs.
     * 
     * @param account for which the packs has to be fetched.
     * @return returns a vector of pack for the specified account.
     */
    Vector<Pack> getAvailablePacks(UserAccount account) throws AuthenticationException,PackException;

    /**
     * Download the specified pack.
     * 
     * @param pack the package that has to be downloaded.
     * @param account account for the specified pack.
     */
    void downloadPack(Pack pack, UserAccount account) throws AuthenticationException, PackException;

    /**
     * Install the pack.
     * 
     * @param pack that needs to be installed.
     * @param account pack maps to.
     */
    void installPack(Pack pack, UserAccount account) throws PackException;

    /**
     * Update a pack on device.
     * 
     * @param pack that needs to be updated.
     * @param account pack maps to.
     */
    void updatePack(Pack pack, UserAccount account) throws PackException;

    /**
     * Revoke the specified pack.
     * 
     * @param pack package that needs to be uninstalled.
     * @param account account that maps to the pack.
     */
    void revokePack(Pack pack, UserAccount account) throws PackException;

    /**
     * Revoke all the packs maintained in the cloud for the specified User Account.
     * 
     * @param account user account that needs to revoked.
     * @return true if successfully revoked all packs, false in the case of unable to revoke the packs.
     * @throws PackException if the packs could not be revoked.
     */
    boolean revokeAllPacks(UserAccount account) throws PackException;

    /**
     * Fetches the updates for all packs maintained by the pack manager from the server.
     * 
     * @return true for success and false for failure.
     */
    boolean update();

    /**
     * Installs the update for the specific pack.
     * 
     * @param pack pack that will be updated.
     * @return true for success and false for failure.
     */
    boolean update(Pack pack);

    /**
     * Install the specified downloaded pack.
     * 
     * @param pack that needs to be installed.
     * @return true or false.
     */
    boolean install(Pack pack);

    /**
     * Revoke the specified pack.
     * 
     * @param pack pack that needs to be revoked.
     * @return true if revoked else false.
     */
    boolean revoke(Pack pack);

}
