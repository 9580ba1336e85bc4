/*
 * Stand-in for Google Play services' GeofencingClient, which only talks to the Play services app on
 * a device and can't run here. It keeps the app's fences with their PendingIntents, follows the
 * device's position through Android's own LocationManager (GPS provider) and sends a fence's
 * PendingIntent when the device enters or leaves it, or an error when location goes off.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient implements LocationListener {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_ERROR";
    private static final int MAX_GEOFENCES = 100;

    final Context context;
    private final LocationManager locationManager;
    private Map<String, Geofence> geofences = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return failure(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Map<String, Geofence> registered = new LinkedHashMap<>(geofences);
        List<Geofence> entered = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            geofence.pendingIntent = pendingIntent;
            geofence.inside = last != null && geofence.contains(last);
            if (geofence.inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                entered.add(geofence);
            }
            // A fence with a request id that is already registered replaces it.
            registered.put(geofence.requestId, geofence);
        }
        if (registered.size() > MAX_GEOFENCES) {
            return failure(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);
        }
        geofences = registered;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        geofences.values().removeIf(geofence -> geofence.pendingIntent.equals(pendingIntent));
        return Tasks.forResult(null);
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        List<Geofence> entered = new ArrayList<>();
        List<Geofence> exited = new ArrayList<>();
        for (Geofence geofence : geofences.values()) {
            boolean inside = geofence.contains(location);
            if (inside != geofence.inside) {
                geofence.inside = inside;
                (inside ? entered : exited).add(geofence);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    // Like the service, drops every fence when location goes off and tells each PendingIntent.
    @Override
    public synchronized void onProviderDisabled(String provider) {
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
        for (Geofence geofence : geofences.values()) {
            pendingIntents.add(geofence.pendingIntent);
        }
        geofences.clear();
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, new Intent().putExtra(EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    // Each PendingIntent gets one intent with the request ids of its fences that watch the transition.
    private void send(List<Geofence> triggered, int transition) {
        Map<PendingIntent, ArrayList<String>> requestIds = new LinkedHashMap<>();
        for (Geofence geofence : triggered) {
            if ((geofence.transitionTypes & transition) != 0) {
                requestIds.computeIfAbsent(geofence.pendingIntent, key -> new ArrayList<>()).add(geofence.requestId);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : requestIds.entrySet()) {
            send(entry.getKey(), new Intent().putExtra(EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(EXTRA_REQUEST_IDS, entry.getValue()));
        }
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent has nobody left to tell.
        }
    }

    private static Task<Void> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
