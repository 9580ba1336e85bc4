/*
 * Starts the Capacitor bridge activity with the geofence notification plugin registered.
 */
package de.lorrilin.arztsuchen;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import de.renvovan.geofencenotification.GeofenceNotification;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge created there includes it.
    registerPlugin(GeofenceNotification.class);
    super.onCreate(savedInstanceState);

  }
}
