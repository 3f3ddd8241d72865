// Stand-in for Google Play services: fused locations taken from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> active =
			new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * GPS for high accuracy, the network provider otherwise (or the other one when the device lacks
	 * it). Fixes closer than the fastest interval are dropped; after the client disconnects the
	 * next fix ends the updates.
	 */
	public synchronized void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
			final LocationListener listener) {
		removeLocationUpdates(client, listener);
		final LocationManager lm = manager(client);
		boolean gps = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
		String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!lm.getAllProviders().contains(provider)) {
			provider = gps ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			private long last = -1;

			@Override
			public void onLocationChanged(Location location) {
				if (!client.isConnected()) {
					removeLocationUpdates(client, listener);
				} else if (last < 0 || SystemClock.elapsedRealtime() - last >= request.getFastestInterval()) {
					last = SystemClock.elapsedRealtime();
					listener.onLocationChanged(location);
				}
			}
		};
		active.put(listener, forward);
		lm.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = active.remove(listener);
		if (forward != null) {
			manager(client).removeUpdates(forward);
		}
	}

	/** The newest last fix among the enabled providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		// No connected client is needed here, unlike Play services, which throws
		// IllegalStateException when the client is not connected.
		LocationManager lm = manager(client);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}
}
