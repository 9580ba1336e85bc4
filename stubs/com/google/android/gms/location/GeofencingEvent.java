/*
 * Stand-in for Google Play services' GeofencingEvent, a device service that can't run here: reads
 * back what GeofencingClient put in the intent that it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(GeofencingClient.EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String requestId : intent.getStringArrayListExtra(GeofencingClient.EXTRA_REQUEST_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }
}
