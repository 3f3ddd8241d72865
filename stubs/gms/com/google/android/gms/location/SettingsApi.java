// Stand-in for Google Play services: the settings check answers SUCCESS with the providers' states.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest request) {
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Always status 0, even with both providers off, while Play services then reports
		// RESOLUTION_REQUIRED.
		return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(0),
				new LocationSettingsStates(lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
						lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))));
	}
}
