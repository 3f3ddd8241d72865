// Stand-in for Google Play services: whether the GPS and network providers are enabled.
package com.google.android.gms.location;

public class LocationSettingsStates {
	private final boolean gps, network;

	public LocationSettingsStates(boolean gps, boolean network) {
		this.gps = gps;
		this.network = network;
	}

	public boolean isGpsUsable() {
		return gps;
	}

	public boolean isNetworkLocationUsable() {
		return network;
	}
}
