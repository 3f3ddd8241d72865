/*
 * Adds start and stop of continuous tracking through the shared LocationService, and answers
 * getCurrentPosition through a callback rather than a return value. A cached last known location
 * is sent back at once. Otherwise a GeoLocationListener starts tracking and delivers whichever
 * comes first of a location, a location error or a timeout, and only that one.
 */
package com.quadaza.mowbly.android.feature;

import android.location.Location;
import android.os.Handler;

import com.quadaza.mowbly.android.location.LocationTrackListener;
import com.quadaza.mowbly.android.service.LocationManager;
import com.quadaza.mowbly.android.service.LocationService;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonObject;

public class EnterpriseGeoLocationFeature extends GeoLocationFeature{
	
	@Method(args = {}, async = true)
	public Response startLocationTracking(){
		LocationService.getInstance().startLocationTracking();
		Response response = new Response();
		response.setCode(1);
		return response;
	}
	@Method(args = {}, async = true)
	public Response stopLocationTracking(){
		LocationService.getInstance().stopLocationTracking();
		Response response = new Response();
		response.setCode(1);
		return response;
	}
	
	@Override
	@Method(args = {@Argument(name = "options", type = JsonObject.class)}, async = false, callback = true)
	public Response getCurrentPosition(JsonObject options, String callbackId) {
		//Default timeout is set to 60 seconds
		int timeout = 60000;
		// The timeout is in milliseconds and becomes the delay of the Timer. For example,
		// {"timeout":5000} gives 5000, while a missing key keeps 60000.
		if(options.get("timeout")!=null){
			timeout = options.get("timeout").getAsInt();
		}
		Location lastLocation = LocationManager.getLastKnownLocation();
		if(lastLocation!=null){
			((FeatureBinder) binder).onAsyncMethodResult(callbackId, getLocationResponse(lastLocation), getCallingPageName());
		}else{
			GeoLocationListener toListener = new GeoLocationListener(callbackId, timeout);
			LocationService.getInstance(toListener).startLocationTracking();
		}
		// Always returns null, because the result always goes to the page through
		// onAsyncMethodResult with callbackId.
		return null;
	}
	
	
	public class GeoLocationListener extends LocationTrackListener{
		private String callbackId;
		private Timer timer = new Timer();
		Handler serviceHandler;
		/**
		 * Set by whichever of onLocationChanged, onLocationError or Timer.run fires first, so the
		 * later ones return without answering. It is volatile so that a write on one thread is
		 * seen by the others.
		 */
		private volatile boolean answered;
		public  GeoLocationListener(String callbackId, int timeout){
			this.callbackId = callbackId;
			// new Handler() binds to the Looper of the thread that builds the listener, so the
			// Timer runs on that thread after timeout milliseconds. That thread must have a
			// Looper.
			serviceHandler =new Handler();
			serviceHandler.postDelayed(timer, timeout);
		}
		@Override
		public void onLocationChanged(Location location) {
			if(answered) return;
			answered = true;
			logger.info(LocationManager.class.getSimpleName(), "Got the current position");
			((FeatureBinder) binder).onAsyncMethodResult(callbackId, getLocationResponse(location), getCallingPageName());
			// Cancels the pending timeout once a location has been sent.
			serviceHandler.removeCallbacks(timer);
		}

		@Override
		public void onLocationError(String reason) {
			if(answered) return;
			answered = true;
			logger.info(LocationManager.class.getSimpleName(), "Error getting current location. Reason " + reason);
			Response response = new Response();
			response.setCode(0);
			response.setError(reason);
			((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
			serviceHandler.removeCallbacks(timer);
		}
		
		/**
		 * Reports "Request timed out" with code 0 when neither a location nor an error arrived
		 * within the delay.
		 */
		class Timer implements Runnable {

			@Override
			public void run() {
				if(answered) return;
				answered = true;
				Response response = new Response();
				response.setCode(0);
				response.setError("Request timed out");
				((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
			}
			
		}
	}



}
