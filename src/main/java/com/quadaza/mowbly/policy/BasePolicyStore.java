package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;

/**
 * Base implementation of {@link PolicyStore}. All the other
 * policy stores should derive from this class.
 */
public abstract class BasePolicyStore implements PolicyStore {
	
	/**
	 * The TAG.
	 */
	protected static final String TAG = "BasePolicyStore";
	
	/**
	 * System logger.
	 */
	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * Synchronization lock.
	 */
	protected Object mLock = new Object();
	
	/**
	 * Client policy instance.
	 */
	protected ClientPolicy mClientPolicy;
	
	/**
	 * The company identifier.
	 */
	protected final String mCompanyIdentifier;
	
	/**
	 * Creates a new instance of {@link BasePolicyStore}.
	 * 
	 * @param companyIdentifier The company identifier.
	 * @param clientPolicy The client policy object.
	 */
	public BasePolicyStore(String companyIdentifier, ClientPolicy clientPolicy) {
		// clientPolicy may be null, as with the one-argument constructor. The getters below then
		// return null.
		mCompanyIdentifier = companyIdentifier;
		mClientPolicy = clientPolicy;
	}
	
	/**
	 * Creates a new instance of {@link BasePolicyStore}.
	 * 
	 * @param companyIdentifier The company identifier.
	 */
	public BasePolicyStore(String companyIdentifier) {
		this(companyIdentifier, null);
	}
	
	/**
	 * Returns the client policy.
	 * 
	 * @return The {@link ClientPolicy} object.
	 */
	public ClientPolicy getClientPolicy() {
		// Every read and write of mClientPolicy goes through mLock.
		synchronized(mLock) {
			return mClientPolicy;
		}
	}
	
	/**
	 * Returns the policy manager policy.
	 * 
	 * @return The {@link PolicyManagerPolicy} object.
	 */
	public PolicyManagerPolicy getPolicyManagerPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getPolicyManagerPolicy() : null;
		}
	}
	
	/**
	 * Returns the system manager policy.
	 * 
	 * @return The {@link SystemManagerPolicy} object.
	 */
	public SystemManagerPolicy getSystemManagerPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getSystemManagerPolicy() : null;
		}
	}
	
	/**
	 * Returns the accounts policy.
	 * 
	 * @return The {@link AccountsPolicy} object.
	 */
	public AccountsPolicy getAccountsPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getAccountsPolicy() : null;
		}
	}
	
	/**
	 * Returns the system-analytics policy.
	 * 
	 * @return The {@link SystemAnalyticsPolicy} object.
	 */
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getSystemAnalyticsPolicy() : null;
		}
	}
	
	/**
	 * Returns the client files policy.
	 * 
	 * @return The {@link ClientFilesPolicy} object.
	 */
	public ClientFilesPolicy getClientFilesPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getClientFilesPolicy() : null;
		}
	}
	
	/**
	 * Returns the client logs policy.
	 * 
	 * @return The {@link ClientLogsPolicy} object.
	 */
	public ClientLogsPolicy getClientLogsPolicy() {
		synchronized(mLock) {
			return mClientPolicy != null ? mClientPolicy.getClientLogsPolicy() : null;
		}
	}
	
	/**
	 * Updates the client policy.
	 *  
	 * @throws IOException if policy data cannot be downloaded.
	 */
	public void updateClientPolicy() throws IOException {
		// A fresh metadata object has both times at -1 and is used when no policy is installed
		// yet.
		ClientPolicyMetadata metadata = new ClientPolicyMetadata();
		
		synchronized(mLock) {
			if (mClientPolicy != null) {
				metadata = mClientPolicy.getMetadata();
			}
		}
		
	    // Update the client policy.
	    final String data = downloadClientPolicy(mCompanyIdentifier, metadata);
	    // The download runs outside the lock so no thread waits on network I/O. A null result
	    // leaves the policy and its metadata untouched.
	    if (data != null) {
			synchronized(mLock) {
			    try {
			    	// This path assumes a client policy is already set. Build, metadata update and
			    	// persist happen under one lock, so readers see them together.
			    	mClientPolicy.build(data);
			    	// updatedAt comes from downloadedAt. If downloadClientPolicy does not set
			    	// downloadedAt, fresh metadata keeps -1 here.
			    	metadata.setUpdatedAt(metadata.getDownloadedAt());
					mClientPolicy.setMetadata(metadata);
					
					// Persist the installed policy.
					persistClientPolicy(data, metadata);
			    }
			    catch(PolicyBuildException e) {
			    	// On failure the metadata and stored data are left as they were, and the
			    	// caller gets no exception.
			    	logger.error(TAG, "Error updating client policy - " + 
			    			e.getLocalizedMessage());
			    }
			}
		}
	}
	
	/**
	 * Downloads the client policy from server.
	 * 
	 * @param companyIdentifier The company identifier.
	 * @param metadata The metadata of the policy.
	 * 
	 * @return The policy data.
	 * 
	 * @throws IOException if policy data cannot be downloaded.
	 */
	protected abstract String downloadClientPolicy(String companyIdentifier, 
			ClientPolicyMetadata metadata) throws IOException;
	
	/**
	 * Persists the client policy data.
	 * 
	 * @param data The client policy data.
	 * @param metadata The metadata of the policy.
	 */
	protected abstract void persistClientPolicy(String data, 
		ClientPolicyMetadata metadata);
}
