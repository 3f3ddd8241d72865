package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.location.LocationTrackListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.DateFormat;
import java.util.Date;

/**
 * Wraps a Google API client for fused location updates and forwards updates and errors to every
 * attached listener. Each attached listener must be a LocationTrackListener, or the casts below
 * throw ClassCastException.
 */
public class LocationManager extends EventListenerAttachable
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Constants
	 */
	private static final String TAG = "LocationTracker";

	/**
	 * These keys are written by onSaveInstanceState.
	 */
	private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";

	private static final String LOCATION_KEY = "location-key";

	private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";

	/**
	 * Interval between updates in milliseconds
	 * i.e. 20 minutes
	 */
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 20 * 1000 * 60;

	/**
	 * Fastest rate at which app can handle updates in milliseconds
	 * i.e. 10 minutes 
	 */
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 10 * 1000 * 60;
	
	/*
	 * Stores the last known latest location
	 */
	private static Location mLastKnownLocation;
	
	/**
	 * Contains app context
	 */
	private Context mContext;

	/**
	 * Contains instance of api
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Whether location updates have been requested
	 */
	private boolean mRequestingLocationUpdates;

	/**
	 * Store of the last best known location received
	 */
	private Location mLastLocation;

	/**
	 * Contains the current location received from google api
	 */
	private Location mCurrentLocation;

	/**
	 * Stores the last time when location information was updated
	 */
	private String mLastUpdateTime;

	/**
	 * Stores config parameters that determine location service's
	 * accuracy and power usage
	 */
	private LocationRequest mLocationRequest;

	/**
	 * Builds the client but does not connect it; nothing is delivered until start() is called.
	 */
	public LocationManager(Context ctx) {
		mContext = ctx;
		buildGoogleApiClient();
	}

	/**
	 * Create a connection to google api
	 */
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
	}
	
	/**
	 * Balanced power with a 20 minute interval (20 * 1000 * 60 = 1,200,000 ms) and a 10 minute
	 * floor, so onLocationChanged fires at most once every 10 minutes.
	 */
	protected void createLocationRequest() {
	    mLocationRequest = new LocationRequest();

	    // Set the desired interval for active location updates, in milliseconds.
	    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

	    // Set the fastest rate for active location updates. This interval is exact, and your
	    // application will never receive updates more frequently than this value.
	    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

	    // Sets the priority of the request. The priority controls the accuracy of the geolocation
	    // determination. Options include PRIORITY_HIGH_ACCURACY, PRIORITY_BALANCED_POWER_ACCURACY,
	    // PRIORITY_LOW_POWER, and PRIORITY_NO_POWER.
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	/**
	 * connect() returns before the connection completes. onConnected reads the flag and the
	 * request set below, so both must be in place by the time that callback runs. The flag is
	 * never reset, so the request is built only once.
	 */
	public void start() {
	    mGoogleApiClient.connect();
	    if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            createLocationRequest();
        }
	}
	
	/**
	 * Needs a connected client and a non-null request, so start() must have run and onConnected
	 * must have fired.
	 */
	public void startLocationUpdates() {
        LocationServices.FusedLocationApi
                .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Leaves mRequestingLocationUpdates true, so a later start() resumes updates from onConnected.
     */
    public void stop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    
    /**
     * Does not clear the flag, so the next reconnect requests updates again.
     */
    public void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }
    
    @Override
    public void onConnected(Bundle connectionHint) {
    	Log.i(TAG, "Successfully connected to Google Api");
    	
    	Log.d(TAG, "Getting last location");
		// Null when the provider has no cached fix. The value is only logged here.
		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			Log.d(TAG, String.valueOf(mLastLocation.getLatitude()) + " : "
					+ String.valueOf(mLastLocation.getLongitude()));
		} else {
			Log.e(TAG, "No location detected");
		}
		
		// Runs on every connect, including the reconnect after a suspension, so updates resume
		// without another call.
		if (mRequestingLocationUpdates) {
		    startLocationUpdates();
		}
    	
    }

	@Override
	public void onConnectionSuspended(int cause) {
		String error = "Connection to Google Api suspended";
		Log.e(TAG, error);
        for (EventListener listener : listeners) {
        	((LocationTrackListener) listener).onLocationError(error);
        }
        // After listeners see the error, a reconnect is attempted; onConnected then re-requests
        // updates.
        mGoogleApiClient.connect();
	}

	/**
	 * No retry here, unlike a suspension; listeners only receive the error code.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		String error = "Could not connect to Google Api. Reason: "+result.getErrorCode();
		Log.e(TAG, error);
        for (EventListener listener : listeners) {
        	((LocationTrackListener) listener).onLocationError(error);
        }
	}

	@Override
    public void onLocationChanged(Location location) {
        // Static, so it is shared by all instances. getLastKnownLocation returns null until any
        // instance receives an update.
        mLastKnownLocation = location;
		mCurrentLocation = location;
        // Time of day only, in the default locale and time zone, with no date.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        for (EventListener listener : listeners) {
        	((LocationTrackListener) listener).onLocationChanged(location);
        }
    }

    /**
     * The location and time are null if no update has arrived yet.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
    }
    
    public static Location getLastKnownLocation()
    {
        return mLastKnownLocation;
    }
    
    /**
     * Checks settings against a high-accuracy request, separate from the balanced request used for
     * updates. The client must already be connected.
     */
    public void checkLocationServicesEnabled() {
    	LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	LocationSettingsRequest.Builder builder  = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
    	builder.setAlwaysShow(true);
    	
    	PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
    	result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				Status status = result.getStatus();
		        result.getLocationSettingsStates();
		        switch (status.getStatusCode()) {
		            // Only RESOLUTION_REQUIRED is handled; every other status leaves settings
		            // unchanged and reports nothing.
		            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
		                // Location settings are not satisfied, but this can be fixed
		                // by showing the user a dialog.
		                try {
		                    // Show the dialog by calling startResolutionForResult().
		                	status.startResolutionForResult(Mowbly.getPageActivity(), 1);
		                } catch (IntentSender.SendIntentException e) {
		                    // Ignore the error.
		                }
		                break;
		        }				
			}

    	});
    }
    
}
