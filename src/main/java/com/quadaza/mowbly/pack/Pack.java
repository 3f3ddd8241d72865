package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.policy.PackPolicy;

/**
 * Pack represents a unit of managed application that needs to be installed in the client device.
 */
public class Pack implements Comparable<Pack> {

    /** The package will be initialized with this status when added to the manager */
    public static final int STATUS_NEW = 0;
    /** The package will be in this state when is installed on the system */
    public static final int STATUS_INSTALLED = 1;
    /** The package will be in this state when downloaded */
    public static final int STATUS_DOWNLOADED = 2;
    /** The package will be in this state when being downloaded */
    public static final int STATUS_DOWNLOADING = 3;
    /** The package will be in this state when an update is pending */
    public static final int STATUS_UPDATE_PENDING = 4;
    /** The package will be in this state when being updated */
    public static final int STATUS_UPDATING = 5;
    /** The package will be in this state when its update is downloaded */
    public static final int STATUS_UPDATE_DOWNLOADED = 6;
    /** The package will be in this state when a revoke is pending */
    public static final int STATUS_REVOKE_PENDING = -1;
    /** The package will be in this state when revoked */
    public static final int STATUS_REVOKED = -2;


    /**
     * Pack status codes are negative for the two revoke states and zero or above otherwise.
     */
    protected long appId;
    protected long packId;

    protected String name;
    protected String icon;
    protected String homeUrl;
    protected PackPolicy policy;
    protected int type;

    // DAO and auxillary attributes.
    protected int status;
    protected String space;
    protected long createdAt;
    protected long modifiedAt;

    /**
     * Get the unique Id of the application to which this package is associated.
     * 
     * @return application id.
     */
    public long getAppId() {
        return appId;
    }

    /**
     * Set the application Id of this package installed on the server.
     * 
     * @param appId application to which this package belongs.
     */
    public void setAppId(long appId) {
        this.appId = appId;
    }

    /**
     * The unique id of the package on the server.
     * 
     * @return the packageId.
     */
    public long getPackId() {
        return packId;
    }

    /**
     * The unique pack Id on the server.
     * 
     * @param packId to be set.
     */
    public void setPackId(long packId) {
        this.packId = packId;
    }

    /**
     * The human readable display name for the pack.
     * 
     * @return display name.
     */
    public String getName() {
        return name;
    }

    /**
     * The Alias or display name for this pack.
     * 
     * @param name to be set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name of the icon to be rendered.
     * 
     * @return the name of the icon to be rendered.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Set the icon that has to be rendered for this pack.
     * 
     * @param icon name of the icon.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The policy that has to be applied for this pack deployment.
     * 
     * @return policy for this pack.
     */
    public PackPolicy getPolicy() {
        return policy;
    }

    /**
     * Set the policy associated with this pack.
     * 
     * @param policy associated with this pack.
     */
    public void setPolicy(PackPolicy policy) {
        this.policy = policy;
    }

    /**
     * The URL of the web app.
     * 
     * @return url of the webapp.
     */
    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * The url where the app can be rendered from.
     * 
     * @param url of the webapp.
     */
    public void setHomeUrl(String url) {
        this.homeUrl = url;
    }

    /**
     * The status of the package.
     * 
     * @return status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the package status.
     * 
     * @param status status of this pack.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The space ID under which this pack was downloaded.
     * 
     * @return the pack space ID.
     */
    public String getSpace() {
        return space;
    }

    /**
     * Set the space ID of this pack.
     * 
     * @param space unique space id.
     */
    public void setSpace(String space) {
        this.space = space;
    }

    /**
     * The created time of the pack.
     * 
     * @return created time in milliseconds.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Set the pack creation time.
     * 
     * @param createdAt time in milliseconds.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The modified time of the pack.
     * 
     * @return modified time in milliseconds.
     */
    public long getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Set the pack modified time.
     * 
     * @param modifiedAt time in milliseconds.
     */
    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * Verifies the specified pack to be modified.
     * 
     * @param other pack to be checked for modification.
     * @return true if the modification date is later than the specified packs date.
     */
    public boolean isModified(Pack other) {
        // Compares modifiedAt alone. For example, 2000 against 1000 gives true, and equal times
        // give false.
        return this.compareTo(other) > 0;
    }

    /**
     * The string representation of the pack.
     * 
     * @return a string representation.
     */
    public String toString() {
        return "Pack [" + packId + ", " + name + "]";
    }

    /**
     * Compare the objects for equality.
     * 
     * @param o object to be compared with.
     * @return true if it is the same.
     */
    public boolean equals(Object o) {
        // Equality uses packId only, so packs in different spaces with the same packId are equal
        // here.
        boolean state = true;
        if (o == this) {
            return state;
        } else if (!(o instanceof Pack)) {
            return false;
        }
        if (this.getPackId() != ((Pack) o).getPackId()) {
            state = false;
        }
        return state;
    }

    /**
     * Compare this object with the specified object for order.
     * 
     * @param o pack to be compared with.
     * @return -1 for before 0 for same and 1 for after
     */
    public int compareTo(Pack o) {
        // Orders by modifiedAt alone, so a result of 0 does not imply equals. Comparing instead of
        // subtracting avoids long overflow.
        int state = 0;

        long bModifiedAt = o.getModifiedAt();
        state = modifiedAt < bModifiedAt ? -1 : modifiedAt > bModifiedAt ? 1 : 0;

        return state;
    }

}
