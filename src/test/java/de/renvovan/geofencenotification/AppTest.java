/*
 * Drives the app end to end under Robolectric by launching the host activity, posting plugin
 * messages into the bridge's JavaScript interface as the page would, and reading the answers back
 * from the scripts that the bridge evaluates in the WebView, which Page records. Location moves go
 * through the shadow LocationManager, and GeofencingClient answers them by sending PendingIntents;
 * runJobs replays the resulting receiver broadcasts into the job service by hand. After each step,
 * idle drains the plugin thread and the main looper so that replies arrive. Every test starts with
 * a cleared fence list, a cleared enqueuer cache and a freshly launched activity.
 */
package de.renvovan.geofencenotification;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.JobIntentService;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import de.lorrilin.arztsuchen.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as its host does and sends plugin calls the way the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public class AppTest {
    /**
     * Options that subscribe a listener to didChangeRegion, the event whose data assertHeard
     * checks.
     */
    private static final String LISTEN = "{\"eventName\":\"didChangeRegion\"}";

    /** The page's side of the WebView: every script that the bridge runs in it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Scripts are kept in evaluation order, so the replies for one callback id come out in the
         * order they were sent.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is only recorded and never run, and the callback is never invoked.
            scripts.add(script);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private Bridge bridge;
    /**
     * Pre-incremented in call, so the first call of a test gets id "1" and every later call gets a
     * distinct id.
     */
    private int callbackIds;

    @Before
    public void start() {
        // Gives ShadowWebView a current WebView package before launch builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // All three are granted because startsWithPluginAnsweringPermissions expects each of them
        // to be reported as granted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        // The list is static and lives as long as the process, so fences added by an earlier test
        // would otherwise still be present.
        GeofenceNotification.mGeotificationList.clear();
        // JobIntentService caches its enqueuer, with the JobScheduler of the test that made it, for the process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // Launching comes last, so the activity starts from the state cleared above.
        launch();
    }

    @After
    public void stop() {
        // If startRegistersStoredFences has relaunched, this destroys the relaunched activity.
        activity.destroy();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge is read after setup has taken the activity through create, start and resume.
        bridge = activity.get().getBridge();
        idle();
    }

    private void idle() {
        // Plugin calls run on loopers whose thread is named CapacitorPlugins. Threads that are no
        // longer alive are skipped, since their loopers can no longer run anything.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper is idled last so that it also runs anything the plugin threads posted to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String call(String method, String options) {
        String callbackId = String.valueOf(++callbackIds);
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The options text is spliced in unquoted, so it must be JSON object text, for example
        // "{}".
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"GeofenceNotification\""
                + ",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        return callbackId;
    }

    /** What the page got back for a call, one script a reply. */
    private List<String> replies(String callbackId) {
        List<String> replies = new ArrayList<>();
        for (String script : ((Page) Shadow.extract(bridge.getWebView())).scripts) {
            // The closing quote is part of the match, so id "1" does not also pick up the replies
            // to id "12".
            if (script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                replies.add(script);
            }
        }
        return replies;
    }

    private String add(String id, double lat, int eventType, String action) {
        // Longitude and the 200 m radius are fixed. A fence at 52.5 contains a device at 52.5, and
        // moving to 53, about 55 km north, leaves it.
        return call("add", "{\"id\":\"" + id + "\",\"lat\":" + lat + ",\"lng\":13.4,\"radius\":200,\"eventType\":" + eventType
                + ",\"action\":\"" + action + "\"}");
    }

    /** Moves the device and runs the jobs that the move started. */
    private int moveTo(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(13.4);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Returns how many job runs the move caused.
        return runJobs();
    }

    /** Plays the host's JobScheduler: runs the job service on each intent that the receiver enqueued. */
    private int runJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // One service instance handles every replayed intent.
        GeofenceTransitionsJobIntentService service = Robolectric.setupService(GeofenceTransitionsJobIntentService.class);
        int runs = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // An intent counts only if it targets GeofenceBroadcastReceiver and the JobScheduler
            // holds a pending job with id 573.
            if (new ComponentName(app, GeofenceBroadcastReceiver.class).equals(intent.getComponent())
                    && scheduler.getPendingJob(573) != null) {
                service.onHandleWork(intent);
                runs++;
            }
        }
        // Clearing the broadcasts and cancelling the jobs stops the next call from replaying this
        // round again.
        shadowOf(app).clearBroadcastIntents();
        scheduler.cancelAll();
        idle();
        return runs;
    }

    private static void assertHeard(List<String> replies, String... events) {
        // The size is checked first, so passing no events asserts that nothing was heard. Reply i
        // must contain events[i] as its data, so order matters.
        assertEquals(events.length, replies.size());
        for (int i = 0; i < events.length; i++) {
            assertTrue(replies.get(i), replies.get(i).contains("\"data\":" + events[i]));
        }
    }

    @Test
    public void startsWithPluginAnsweringPermissions() {
        assertTrue(bridge.getPlugin("GeofenceNotification").getInstance() instanceof GeofenceNotification);
        String reply = replies(call("checkPermissions", "{}")).get(0);
        assertTrue(reply, reply.contains("\"finelocation\":\"granted\"") && reply.contains("\"coarselocation\":\"granted\"")
                && reply.contains("\"backgroundlocation\":\"granted\""));
    }

    @Test
    public void addStoresReplacesAndRejects() {
        assertTrue(replies(add("home", 52.5, 1, "call")).get(0).contains("\"success\":true"));
        // Reusing the id "home" replaces the first fence, so only "leave" with eventType 2 is
        // stored.
        add("home", 52.5, 2, "leave");
        // Lat is missing, so this call is rejected, and the stored list below must not contain
        // "x".
        String missing = call("add", "{\"id\":\"x\",\"lng\":13.4,\"radius\":200,\"eventType\":1,\"action\":\"a\"}");
        assertTrue(replies(missing).get(0).contains("Missing option: lat"));
        String stored = app.getSharedPreferences("GeofenceNotification", Context.MODE_PRIVATE).getString("Geotifications", "");
        assertTrue(stored, stored.startsWith("[{\"identifier\":\"home\"") && stored.contains("leave") && !stored.contains("call")
                && !stored.contains("\"x\""));

        // The replaced fence watches exits only.
        String listener = call("addListener", LISTEN);
        moveTo(52.5);
        // With eventType 2, the enter at 52.5 reaches nobody. Only the exit at 53 is heard, as
        // exactly one reply.
        moveTo(53);
        assertHeard(replies(listener), "{\"type\":\"exit\",\"action\":\"leave\"}");
    }

    @Test
    public void listenerHearsEnterAndExit() {
        String listener = call("addListener", LISTEN);
        // EventType 3 sets both bits, enter (1) and exit (2).
        add("home", 52.5, 3, "call");
        // Each move triggers exactly one job run, first the enter and then the exit.
        assertEquals(1, moveTo(52.5));
        assertEquals(1, moveTo(53));
        assertHeard(replies(listener), "{\"type\":\"enter\",\"action\":\"call\"}", "{\"type\":\"exit\",\"action\":\"call\"}");
    }

    @Test
    public void startRegistersStoredFences() {
        // Two fences share one centre, with radii of 100 and 300, so a device at 52.5 is inside
        // both.
        app.getSharedPreferences("GeofenceNotification", Context.MODE_PRIVATE).edit().putString("Geotifications",
                "[{\"identifier\":\"a\",\"lat\":52.5,\"lng\":13.4,\"radius\":100,\"eventType\":1,\"action\":\"x\"},"
                        + "{\"identifier\":\"b\",\"lat\":52.5,\"lng\":13.4,\"radius\":300,\"eventType\":1,\"action\":\"y\"}]").commit();
        activity.destroy();
        // Relaunching makes start-up read the stored list and register both fences without any add
        // call.
        launch();
        String listener = call("addListener", LISTEN);
        moveTo(52.5);
        // Both enters are heard in stored order, x before y.
        assertHeard(replies(listener), "{\"type\":\"enter\",\"action\":\"x\"}", "{\"type\":\"enter\",\"action\":\"y\"}");
    }

    @Test
    public void notifyReachesListener() {
        String listener = call("addListener", LISTEN);
        ((GeofenceNotification) bridge.getPlugin("GeofenceNotification").getInstance()).notify(new JSObject().put("type", "enter"));
        idle();
        assertHeard(replies(listener), "{\"type\":\"enter\"}");
    }

    @Test
    public void removedListenerHearsNothing() {
        String removed = call("addListener", LISTEN);
        String kept = call("addListener", LISTEN);
        // Removes only the first listener by its callback id, and the second one stays subscribed.
        call("removeListener", "{\"eventName\":\"didChangeRegion\",\"callbackId\":\"" + removed + "\"}");
        add("home", 52.5, 3, "call");
        moveTo(52.5);
        assertHeard(replies(removed));
        assertHeard(replies(kept), "{\"type\":\"enter\",\"action\":\"call\"}");
    }

    @Test
    public void listenerOutlivesStopAndStart() {
        String listener = call("addListener", LISTEN);
        // A full pause, stop, start and resume cycle must keep the earlier listener subscribed.
        activity.pause().stop().start().resume();
        add("home", 52.5, 3, "call");
        moveTo(52.5);
        assertHeard(replies(listener), "{\"type\":\"enter\",\"action\":\"call\"}");
    }

    @Test
    public void locationOffLogsErrorsThatNoListenerHears() {
        String listener = call("addListener", LISTEN);
        add("home", 52.5, 3, "call");
        // Turning GPS off makes GeofencingClient drop every fence and send the not-available error
        // to each PendingIntent. That single error intent is the one job run expected below.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(1, runJobs());
        // With GPS off, adding fails with the not-available status, so "work" is never registered
        // and moving to 52.5 reaches no listener.
        add("work", 52.5, 3, "call");
        moveTo(52.5);
        assertHeard(replies(listener));
        String notAvailable = app.getString(R.string.geofence_not_available);
        // The first entry under each tag must be the not-available message: one logged by the job
        // service, the other by the plugin.
        assertEquals(notAvailable, ShadowLog.getLogsForTag("GeofenceTransitionsIS").get(0).msg);
        assertEquals(notAvailable, ShadowLog.getLogsForTag("GeofenceNotification").get(0).msg);
    }

    @Test
    public void errorsMapToMessages() {
        String unknown = app.getString(R.string.unknown_geofence_error);
        // Codes 1000 to 1002 are the three mapped status codes. Any other code, such as 7, falls
        // to the unknown message.
        assertEquals(app.getString(R.string.geofence_not_available), GeofenceErrorMessages.getErrorString(app, 1000));
        assertEquals(app.getString(R.string.geofence_too_many_geofences), GeofenceErrorMessages.getErrorString(app, 1001));
        assertEquals(app.getString(R.string.geofence_too_many_pending_intents), GeofenceErrorMessages.getErrorString(app, 1002));
        assertEquals(unknown, GeofenceErrorMessages.getErrorString(app, 7));
        // An ApiException is mapped by its status code, while any other exception gives the
        // unknown message.
        assertEquals(app.getString(R.string.geofence_too_many_geofences),
                GeofenceErrorMessages.getErrorString(app, new ApiException(new Status(1001))));
        assertEquals(unknown, GeofenceErrorMessages.getErrorString(app, new IllegalStateException()));
    }
}
