/*
 * Capacitor plugin that keeps a list of circular regions, stores it as JSON in shared preferences
 * and registers each one as a Play services geofence whose transitions are broadcast to
 * GeofenceBroadcastReceiver. The add call, the start hook and the permission result hook each
 * merge entries into the static list, drop the geofences tied to the shared PendingIntent, rebuild
 * Geofence objects from the list and register them again. Each successful remove or add completion
 * writes the list back to storage. The job service reads the static list and the static listener
 * map when a transition arrives and answers the saved listener calls.
 */
package de.renvovan.geofencenotification;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "GeofenceNotification",
        permissions = {
                @Permission(alias = "finelocation", strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
                @Permission(alias = "coarselocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION}),
                @Permission(alias = "backgroundlocation", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION})
        }
)
public class GeofenceNotification extends Plugin implements OnCompleteListener<Void> {

    private static final String TAG = "GeofenceNotification";

    // Static so the job service can reach saved listener calls, keyed by event name; made once for
    // each bridge in load, so listeners outlive a stop and start of the activity.
    public static Map<String, List<PluginCall>> eventListeners;
    private GeofencingClient mGeofencingClient;
    private ArrayList<Geofence> mGeofenceList = new ArrayList<>();

    private PendingIntent mGeofencePendingIntent;

    // Static and shared with the job service, which looks up an entry's action by the geofence
    // request id, which is the entry's identifier.
    public static ArrayList<Geotification> mGeotificationList = new ArrayList<>();

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    @Override
    public void addListener(PluginCall call) {
        super.addListener(call);

        String eventName = call.getString("eventName");
        // Saving keeps the call open, so the job service can answer it many times with success
        // instead of only once.
        call.save();

        // Requires load to have created the map first; the first listener for an event name
        // creates that name's list.
        List<PluginCall> listeners = eventListeners.get(eventName);
        if (listeners == null) {
            listeners = new ArrayList<PluginCall>();
            eventListeners.put(eventName, listeners);
            listeners.add(call);
        } else {
            listeners.add(call);
        }

    }

    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void removeListener(PluginCall call) {
        String eventName = call.getString("eventName");
        String callbackId = call.getString("callbackId");

        // Callback ids with no saved call leave the listener map untouched. Looked up before
        // super.removeListener releases the saved call.
        PluginCall savedCall = bridge.getSavedCall(callbackId);
        super.removeListener(call);
        if (savedCall == null) {
            return;
        }

        List<PluginCall> listeners = eventListeners.get(eventName);

        if (listeners == null) {
            return;
        }

        // After this the job service no longer answers this call; releaseCall then frees the
        // bridge's saved reference.
        listeners.remove(savedCall);
        bridge.releaseCall(savedCall);
    }

    @Override
    public void load() {
        eventListeners = new HashMap<String, List<PluginCall>>();
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        // Cleared so getGeofencePendingIntent builds a new intent against the current context.
        mGeofencePendingIntent = null;
        mGeofencingClient = LocationServices.getGeofencingClient(getContext());

        loadAllGeotifications();
        // An empty list means there is nothing to register, so the Play services client is not
        // contacted.
        if (mGeotificationList.size() == 0) {
            return;
        }

        if (!hasRequiredPermissions()) {
            return;
        }

        // Removing first clears everything registered through the shared PendingIntent, so the add
        // that follows leaves only the current list registered.
        removeGeofences();
        addGeofences();
    }


    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // The load, remove and add sequence runs once for each granted entry in the result, and
        // not at all if none were granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                loadAllGeotifications();
                removeGeofences();
                addGeofences();
            }
        }
    }

    private void loadAllGeotifications() {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences("GeofenceNotification", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // With nothing stored the string is empty, and Gson returns null for empty input, which
        // the check below handles.
        String json = prefs.getString("Geotifications", "");
        Type type = new TypeToken<ArrayList<Geotification>>() {
        }.getType();
        ArrayList<Geotification> geotificationList = gson.fromJson(json, type);

        if (geotificationList != null) {
            // Skip entries that are already loaded so repeated loads do not duplicate them
            for (Geotification item : geotificationList) {
                // contains compares identifiers only, so a stored entry whose identifier is
                // already in memory is skipped and the in-memory version stays.
                if (!mGeotificationList.contains(item)) {
                    mGeotificationList.add(item);
                }
            }
        }
    }

    private void saveAllGeotifications() {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences("GeofenceNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mGeotificationList);
        prefsEditor.putString("Geotifications", json);
        // commit writes synchronously and replaces the whole stored list with the current
        // in-memory list.
        prefsEditor.commit();
    }

    private void syncGeotificationsWithGeofenceList() {
        // Rebuilt from scratch each time, so entries removed from the list also drop out of the
        // next request.
        mGeofenceList.clear();

        for (Geotification item : mGeotificationList) {
            int transitionType = 0;
            // Event type 1 maps to enter and 2 to exit; any other value watches both, e.g. 3 gives
            // ENTER | EXIT = 1 | 2 = 3.
            if (item.getEventType() == 1) {
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if (item.getEventType() == 2) {
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
            } else {
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            }

            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(item.getIdentifier())
                    .setCircularRegion(item.getLat(), item.getLng(), item.getRadius())
                    .setTransitionTypes(transitionType)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
    }

    private void addGeofences() {
        // The geofencing client is assumed to have been set by handleOnStart before this runs.
        if (!hasRequiredPermissions()) {
            return;
        }

        syncGeotificationsWithGeofenceList();
        // An empty list returns early, so no request with zero geofences is sent.
        if (mGeofenceList.size() == 0) {
            return;
        }

        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    private void removeGeofences() {
        if (!hasRequiredPermissions()) {
            return;
        }

        // Removes every geofence registered through this PendingIntent, not only those in the
        // current list.
        mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Serves as the listener for both removal and addition, so each successful one saves the
        // list.
        if (task.isSuccessful()) {
            saveAllGeotifications();
        } else {
            // Resolve the status code of the error to a user-friendly message and log it.
            Log.e(TAG, GeofenceErrorMessages.getErrorString(getContext(), task.getException()));
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // An entry is reported as entered right away if the device is already inside it when the
        // geofence is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Cached so that removal targets the same PendingIntent the geofences were added with.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(getContext(), GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // updates its extras.
        mGeofencePendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    @PluginMethod()
    public void add(PluginCall geofence) {
        try {
            JSONObject geoNotificationOptions = parseOptions(geofence);
            Geotification geotification = new Geotification(
                    geoNotificationOptions.getString("identifier"),
                    geoNotificationOptions.getDouble("lat"),
                    geoNotificationOptions.getDouble("lng"),
                    geoNotificationOptions.getInt("radius"),
                    geoNotificationOptions.getInt("eventType"),
                    geoNotificationOptions.getString("action"));

            // Matching is by identifier, so adding an existing id replaces that entry in place and
            // keeps its position in the list.
            if (mGeotificationList.contains(geotification)) {
                for (ListIterator<Geotification> iter = mGeotificationList.listIterator(); iter.hasNext(); ) {
                    Geotification item = iter.next();
                    if (item.getIdentifier().equals(geotification.getIdentifier())) {
                        iter.set(geotification);
                    }
                }
            } else {
                mGeotificationList.add(geotification);
            }
            // Stored before registering, so the entry outlives a restart even when registration
            // can't run yet, e.g. without the location permissions.
            saveAllGeotifications();

            removeGeofences();
            addGeofences();
            // Resolves as soon as registration is requested; the asynchronous result only reaches
            // onComplete and the log.
            geofence.success();
        } catch (JSONException exception) {
            // A missing option rejects the call with the parser's message, e.g. "Missing option:
            // lat".
            geofence.reject(exception.getMessage());
        }

    }


    // Goes through Capacitor's own listener mechanism, separate from the saved calls in
    // eventListeners.
    public void notify(JSObject data) {
        super.notifyListeners("didChangeRegion", data);
    }

    private JSONObject parseOptions(PluginCall options) throws JSONException {
        // Keys are checked in a fixed order and the first missing one throws; the caller's "id" is
        // stored under "identifier".
        JSONObject geofenceOptions = new JSONObject();

        if (!options.getData().has("id")) throw new JSONException("Missing option: identifier");
        geofenceOptions.put("identifier", options.getString("id"));

        if (!options.getData().has("lat")) throw new JSONException("Missing option: lat");
        geofenceOptions.put("lat", options.getDouble("lat"));

        if (!options.getData().has("lng")) throw new JSONException("Missing option: lng");
        geofenceOptions.put("lng", options.getDouble("lng"));

        if (!options.getData().has("radius")) throw new JSONException("Missing option: radius");
        geofenceOptions.put("radius", options.getInt("radius"));

        if (!options.getData().has("eventType"))
            throw new JSONException("Missing option: eventType");
        geofenceOptions.put("eventType", options.getInt("eventType"));

        if (!options.getData().has("action")) throw new JSONException("Missing option: action");
        geofenceOptions.put("action", options.getString("action"));

        return geofenceOptions;
    }
}
