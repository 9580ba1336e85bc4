package de.renvovan.geofencenotification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * A subclass of {@link JobIntentService} this class is used to retrieve geofences within an intent,
 * retrieve the transition information within that geofence, and notify the registered
 * listeners about the transitions.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * All work enqueued to this service must use the same job id.
     */
    private static final int JOB_ID = 573;

    private static final String TAG = "GeofenceTransitionsIS";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(
                context,
                GeofenceTransitionsJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by GeofenceBroadcastReceiver when a transition is detected.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Errored events are logged, not passed to listeners.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode()));
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit are reported; any other transition value is ignored.
        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                String requestId = geofence.getRequestId();
                // Request ids with no matching entry in the shared list are dropped.
                for (Geotification item : GeofenceNotification.mGeotificationList) {
                    if (item.getIdentifier().equals(requestId)) {
                        JSObject obj = new JSObject();
                        obj.put("type", geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit");
                        obj.put("action", item.getAction());

                        // With no didChangeRegion listener registered, the method returns and the
                        // remaining triggering geofences are not processed either.
                        List<PluginCall> listenerList = GeofenceNotification.eventListeners.get("didChangeRegion");
                        if (listenerList == null) {
                            return;
                        }

                        for (PluginCall listener : listenerList) {
                            // Each saved call is resolved with {type, action}, e.g.
                            // {"type":"exit","action":"..."} for an exit.
                            listener.success(obj);
                        }
                    }
                }
            }
        }
    }
}
