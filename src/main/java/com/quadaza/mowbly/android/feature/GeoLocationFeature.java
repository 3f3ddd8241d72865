/*
 * Gets the device position for a page. getCurrentPosition runs synchronously, returns nothing
 * directly, and delivers the position later through the binder's onAsyncMethodResult using the
 * callback id the binder appends. It uses the cached last known location when there is one, and
 * otherwise starts tracking on the location service with a listener that forwards each reported
 * location or error.
 */
package com.quadaza.mowbly.android.feature;

import android.location.Location;

import com.quadaza.mowbly.android.location.LocationTrackListener;
import com.quadaza.mowbly.android.service.LocationManager;
import com.quadaza.mowbly.android.service.LocationService;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

public class GeoLocationFeature extends BaseFeature
{
	public static final String NAME = "geolocation";

	protected static final Logger logger = Logger.getLogger();

	public GeoLocationFeature()
	{
		super(NAME);
	}

	/**
	 * Sends the last known position to the callback, or else the next one the location service
	 * reports (or its error).
	 */
	@Method(args = { @Argument(name = "options", type = JsonObject.class) }, async = false, callback = true)
	public Response getCurrentPosition(JsonObject options, final String callbackId)
	{
		// With a cached location, no tracking is started and the callback is answered at once.
		Location lastLocation = LocationManager.getLastKnownLocation();
		if (lastLocation != null)
		{
			((FeatureBinder) binder).onAsyncMethodResult(callbackId, getLocationResponse(lastLocation), getCallingPageName());
			// Returning null makes invoke answer null; the position has already been sent to the
			// callback.
			return null;
		}
		// Every report from this listener is sent to the same callbackId, and getCallingPageName
		// is read when each report arrives.
		LocationService.getInstance(new LocationTrackListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				((FeatureBinder) binder).onAsyncMethodResult(callbackId, getLocationResponse(location), getCallingPageName());
			}

			@Override
			public void onLocationError(String reason)
			{
				Response response = new Response();
				response.setCode(0);
				response.setError(reason);
				((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
			}
		}).startLocationTracking();
		return null;
	}

	/** {latitude, longitude, provider, timestamp} and speed, accuracy, altitude, bearing when known. */
	protected Response getLocationResponse(Location location)
	{
		Response response = new Response();
		// Builds the JSON with LocationTrackListener's converter, so positions from the cache and
		// from tracking have the same shape.
		response.setResult(new LocationTrackListener().locationtoJson(location));
		return response;
	}
}
