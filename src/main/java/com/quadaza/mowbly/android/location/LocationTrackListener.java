/*
 * Event listener for location updates and errors that also converts an Android Location into a
 * Gson JsonObject keyed by the constants below. Both callbacks have empty bodies, so the
 * conversion helper is the only real behavior here.
 */
package com.quadaza.mowbly.android.location;

import android.location.Location;

import com.quadaza.mowbly.android.event.EventListener;
import com.google.gson.JsonObject;

public class LocationTrackListener implements EventListener {
  
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";
  private static final String PROVIDER = "provider";
  private static final String TIMESTAMP = "timestamp";
  private static final String SPEED = "speed";
  private static final String ALTITUDE = "altitude";
  private static final String ACCURACY = "accuracy";
  private static final String BEARING = "bearing";
  
  public void onLocationChanged(Location location) {
  }

  public void onLocationError(String error) {
  }

  /**
   * Latitude, longitude, provider and the fix time in milliseconds are always written; a null
   * Location throws NullPointerException.
   */
  public JsonObject locationtoJson(Location location) {
    JsonObject jLocation = new JsonObject();
    jLocation.addProperty(LATITUDE, location.getLatitude());
    jLocation.addProperty(LONGITUDE, location.getLongitude());
    jLocation.addProperty(PROVIDER, location.getProvider());
    jLocation.addProperty(TIMESTAMP,location.getTime());
    // Speed, accuracy, altitude and bearing are added only when the Location reports having them,
    // so an absent key means no value rather than zero.
    if (location.hasSpeed()) {
      jLocation.addProperty(SPEED, location.getSpeed());
    }
    if (location.hasAccuracy()) {
      jLocation.addProperty(ACCURACY, location.getAccuracy());
    }
    if (location.hasAltitude()) {
      jLocation.addProperty(ALTITUDE, location.getAltitude());
    }
    if (location.hasBearing()) {
      jLocation.addProperty(BEARING, location.getBearing());
    }
    return jLocation;
  }
}
