/*
 * Stand-in for Google Play services' LocationServices, a device service that can't run here: one
 * GeofencingClient for the application, which keeps the app's fences for the whole process.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private static GeofencingClient sClient;

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        if (sClient == null || sClient.context != application) {
            sClient = new GeofencingClient(application);
        }
        return sClient;
    }
}
