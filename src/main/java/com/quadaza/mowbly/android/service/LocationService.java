/*
 * Lazy process-wide singleton wrapping one LocationManager built from the application context, so
 * every caller shares the same tracking and listeners. The listener overload only attaches a
 * listener before returning the shared instance. Tracking starts and stops through the instance
 * methods.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.location.LocationTrackListener;

/**
 * The one LocationManager of the application, built on first use.
 */
public class LocationService {

	private static LocationService instance;

	private final LocationManager locationManager;

	private LocationService() {
		locationManager = new LocationManager(Mowbly.applicationContext);
	}

	/**
	 * synchronized so that two first callers cannot each build a manager.
	 */
	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	/**
	 * The same instance, with the listener attached to its LocationManager.
	 */
	public static LocationService getInstance(LocationTrackListener listener) {
		LocationService service = getInstance();
		service.locationManager.attachListener(listener);
		return service;
	}

	public void startLocationTracking() {
		locationManager.start();
	}

	public void stopLocationTracking() {
		locationManager.stopLocationUpdates();
		locationManager.stop();
	}
}
