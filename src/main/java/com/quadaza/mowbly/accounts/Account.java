/*
 * Defines a user account as seen by the rest of the code: credentials, names, roles, deletion
 * time, serialized metadata, profile and custom-property strings, and a PIN with an attempt
 * counter that can be raised and reset.
 */
package com.quadaza.mowbly.accounts;

public interface Account {

	public static final int UNKNOWN = -1;
	public static final int ADMIN = 0;
	public static final int DEV = 1;
	public static final int APPUSER = 2;

	public String getUsername();
	public String getPassword();
	public String getFirstName();
	public String getLastName();
	public String[] getRoles();
	public int getSystemRole();
	public long getDeletedOn();
	public String getUserMetaString();
	public String getPinInfoString();
	public void updatePinAttempts();
	public void setPinValue(String pin);
	public int getPinAttempts();
	public String getPinValue();
	public void resetPinAttempts();
	public String getUserProfileString();
	public String getCustomProperties();
	
}
