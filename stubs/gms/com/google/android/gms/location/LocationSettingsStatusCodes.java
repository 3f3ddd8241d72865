// Stand-in for Google Play services: status codes of a location settings check.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
	public static final int RESOLUTION_REQUIRED = 6;
}
