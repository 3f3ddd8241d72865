package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Base implementation of {@link PackPolicy}. All the other pack policies
 * should derive from this class.
 */
public abstract class BasePackPolicy implements PackPolicy {
    
    /**
     * Policy name.
     */
    public static final String NAME = "PackPolicy";
    
    /**
	 * Policy last modified epoch time.
     */
    protected long mModifiedOn = -1;

    /**
     * Files policy.
     */
    protected FilesPolicy mFilesPolicy;
    
    /**
     * Camera policy.
     */
    protected CameraPolicy mCameraPolicy;
    
    /**
     * Preferences policy.
     */
    protected PreferencesPolicy mPreferencesPolicy;
    
    /**
     * Message policy.
     */
    protected MessagePolicy mMessagePolicy;
    
    /**
     * Database policy.
     */
    protected DatabasePolicy mDatabasePolicy;
    
    /**
     * Http policy.
     */
    protected HttpPolicy mHttpPolicy;
    
    /**
     * Location policy.
     */
    protected LocationPolicy mLocationPolicy;
    
    /**
     * Contacts policy.
     */
    protected ContactsPolicy mContactsPolicy;
    
    /**
     * Network policy.
     */
    protected NetworkPolicy mNetworkPolicy;
    
    /**
     * Policy data.
     */
    protected String mData;
    
    /**
     * Creates a new instance of {@link BasePackPolicy}.
     * 
     * @param builder The constraints builder.
     * @param data The policy data.
     * 
     * @throws PolicyBuildException in the event of an error building
     * the policy.
     */
    public BasePackPolicy(ConstraintsBuilder builder, String data) throws PolicyBuildException {
    	// The sub-policies must exist before build runs below, because derived buildFromData
    	// implementations are called from this constructor.
    	mFilesPolicy = new FilesPolicy(builder);
    	mCameraPolicy = new CameraPolicy(builder);
    	mPreferencesPolicy = new PreferencesPolicy(builder);
    	mMessagePolicy = new MessagePolicy(builder);
    	mDatabasePolicy = new DatabasePolicy(builder);
    	mHttpPolicy = new HttpPolicy(builder);
    	mLocationPolicy = new LocationPolicy(builder);
    	mContactsPolicy = new ContactsPolicy(builder);
    	mNetworkPolicy = new NetworkPolicy(builder);
    	// build runs before the derived class's field initializers and constructor body. Derived
    	// fields are still at their default values inside buildFromData.
    	build(data);
    }
    
    /**
     * Returns the policy name.
     * 
     * @return The policy name.
     */
    public String getName() {
    	// A single name shared by every pack policy instance.
    	return NAME;
    }
    
    /**
     * Builds the policy. This method inturn calls
     * {@link BasePackPolicy#buildFromData(String)} method which
     * needs to be implemented by derived classes.
     * 
     * @param data The data containing the policy information.
     * 
     * @throws PolicyBuildException in the event of an error
     * building the policy.
     */
    public void build(String data) throws PolicyBuildException {
    	// mData is stored before parsing, so toJsonString returns this data even when
    	// buildFromData throws.
    	mData = data;
    	buildFromData(data);
    }
    
	/**
	 * Builds the policy instance from the specified data.
	 * 
	 * @param data The data containing the policy information.
	 * 
	 * @throws PolicyBuildException if the specified data
	 * is invalid or null.
	 */
	protected abstract void buildFromData(String data) 
	throws PolicyBuildException;
	
	/**
	 * Returns the policy last modified epoch time in milliseconds.
	 * 
	 * @return The last modified epoch time in milliseconds.
	 */
	public long getModifiedOn() {
		// -1 means the time was never set. Nothing in this class assigns it, so derived classes
		// must.
		return mModifiedOn;
	}
	
    /**
     * Returns the files policy.
     * 
     * @return The {@link FilesPolicy} object.
     */
    public FilesPolicy getFilesPolicy() {
    	return mFilesPolicy;
    }
    
    /**
     * Returns the camera policy.
     * 
     * @return The {@link CameraPolicy} object.
     */
    public CameraPolicy getCameraPolicy() {
    	return mCameraPolicy;
    }
    
    /**
     * Returns the preferences policy.
     * 
     * @return The {@link PreferencesPolicy} object.
     */
    public PreferencesPolicy getPreferencesPolicy() {
    	return mPreferencesPolicy;
    }
    
	/**
	 * Returns the message policy.
	 * 
	 * @return The {@link MessagePolicy} object.
	 */
	public MessagePolicy getMessagePolicy() {
		return mMessagePolicy;
	}
	
	/**
	 * Returns the database policy.
	 * 
	 * @return The {@link DatabasePolicy} object.
	 */
	public DatabasePolicy getDatabasePolicy() {
		return mDatabasePolicy;
	}
	
	/**
	 * Returns the http policy.
	 * 
	 * @return The {@link HttpPolicy} object.
	 */
	public HttpPolicy getHttpPolicy() {
		return mHttpPolicy;
	}
	
	/**
	 * Returns the location policy.
	 * 
	 * @return The {@link LocationPolicy} object.
	 */
	public LocationPolicy getLocationPolicy() {
		return mLocationPolicy;
	}
	
	/**
	 * Returns the contacts policy.
     * 
     * @return The {@link ContactsPolicy} object.
	 */
	public ContactsPolicy getContactsPolicy() {
		return mContactsPolicy;
	}
	
	/**
	 * Returns the network policy.
	 * 
	 * @return The {@link NetworkPolicy} object.
	 */
	public NetworkPolicy getNetworkPolicy() {
		return mNetworkPolicy;
	}
	
	/**
	 * Converts this policy to JSON string.
	 * 
	 * @return The serialized form of this policy.
	 */
	public String toJsonString() {
		// Returns exactly the string last passed to build, not a fresh serialization; this is null
		// if build was given null.
		return mData;
	}
}
