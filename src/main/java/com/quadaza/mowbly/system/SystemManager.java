/*
 * Manages the system bundle. update chains the download and the install, while downloadSystem and
 * installSystem let a caller run each step alone. Progress text goes to at most one listener.
 */
package com.quadaza.mowbly.system;

/**
 * Downloads and installs the system bundle. {@link System} here is the bundle record.
 */
public interface SystemManager {

	public interface OnProgressListener {
		/**
		 * @param message The progress text to show the user.
		 */
		public void onProgress(String message);
	}

	/**
	 * A null listener means no listener.
	 */
	public void setOnProgressListener(OnProgressListener listener);
	/**
	 * Downloads the system bundle if needed and installs it.
	 *
	 * @return true if a bundle was installed.
	 */
	public boolean update();
	public System getSystem();
	public boolean isSystemInstalled();
	public boolean isUpdateAvailable();
	public boolean installSystem(System system);
	/**
	 * @return 0 if downloaded, 1 on an I/O failure, -1 if there is no update.
	 */
	public int downloadSystem(System system);
}
