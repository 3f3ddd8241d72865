package com.quadaza.mowbly.system;

/**
 * System information.
 *
 */
public class System {

    private String downloadedVersion;
    /**
     * Version defaults to "0" while downloadedVersion stays null until set.
     */
    private String version = "0";
    private long downloadedBuild = 0L;
    /**
     * Build 0 means not installed; isInstalled and the manager's update check both rely on this.
     */
    private long build = 0L;
    /**
     * installedOn is in milliseconds since the epoch; 0 means never set.
     */
    private long installedOn = 0L;
    private long updatedOn = 0L;

    public System() {
    }

    public System(String version) {
        setVersion(version);
    }

    /**
     * @return the downloadedVersion
     */
    public String getDownloadedVersion() {
        return downloadedVersion;
    }

    /**
     * @param downloadedVersion the downloadedVersion to set
     */
    public void setDownloadedVersion(String downloadedVersion) {
        this.downloadedVersion = downloadedVersion;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the downloadedBuild
     */
    public long getDownloadedBuild() {
        return downloadedBuild;
    }

    /**
     * @param downloadedBuild the downloadedBuild to set
     */
    public void setDownloadedBuild(long downloadedBuild) {
        this.downloadedBuild = downloadedBuild;
    }

    /**
     * @return the build
     */
    public long getBuild() {
        return build;
    }

    /**
     * @param build the build to set
     */
    public void setBuild(long build) {
        this.build = build;
    }

    /**
     * @return Whether the system is installed or not.
     */
    public boolean isInstalled() {
        return build != 0L;
    }

    /**
     * Sets the date the system is installed.
     */
    public void setInstalledOn() {
        // Fully qualified because this class's own name hides java.lang.System within the package.
        this.installedOn = java.lang.System.currentTimeMillis();
    }

    /**
     * @return the timestamp of the date when the system get installed.
     */
    public long getInstalledOn() {
        return installedOn;
    }

    /**
     * Sets the date when the system gets updated.
     * @param updatedOn the timestamp
     */
    public void setUpdatedOn(long updatedOn) {
        // Caller supplies the timestamp, unlike setInstalledOn which reads the clock itself.
        this.updatedOn = updatedOn;
    }

    /**
     * @return the date when the system gets updated.
     */
    public long getUpdatedOn() {
        return updatedOn;
    }

}
