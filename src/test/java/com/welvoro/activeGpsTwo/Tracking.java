/*
 * Shared Robolectric fixtures for the background tracking tests. setUp resets the DatabaseHandler
 * singleton and database and starts a test WorkManager; login stores a CurrentUser aimed at the
 * backend; fix and simulate feed locations; waitUntil polls; and uploaded searches the backend's
 * positions. setUp must run first because it is the only place app is set. tearDown cancels
 * location work so listeners do not act during the next test.
 */
package com.welvoro.activeGpsTwo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Test setup for background tracking: a fresh database and WorkManager, the session, fixes. */
public final class Tracking {
    /** The application of the running test (Robolectric makes a new one for each test). */
    public static Application app;

    /** Fresh database, test WorkManager, permissions granted and GPS on. */
    public static DatabaseHandler setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Clearing the singleton field makes getInstance open a new handler bound to this test's
        // application instead of the previous test's.
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "sInstance", null);
        // Real executors, as on a device: the workers block on WorkManager calls (isWorkScheduled).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        AppHost.grantAll();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The database file is deleted before getInstance reopens it, so no rows survive from an
        // earlier test.
        app.deleteDatabase("RemoteSalesBackground");
        return DatabaseHandler.getInstance(app);
    }

    /** Stops the fix requests a test left waiting (location listeners outlive the test). */
    public static void tearDown() {
        LocationListenerWorker.cancelAllWork(app);
        AppHost.idle();
    }

    /** The stand-in, with the positions and acknowledgements of earlier tests dropped. */
    public static BackendServer backend() throws Exception {
        BackendServer backend = AppHost.backend();
        // The removals hold the lock on data, the same lock uploaded takes, so a reader never sees
        // them half done.
        synchronized (backend.data) {
            backend.data.remove("positions");
            backend.data.remove("session_updates");
        }
        return backend;
    }

    /** The session the JS layer stores after login, all-day window, host at the stand-in. */
    public static CurrentUser login(BackendServer backend, String code, String password, String activeGps,
                                    String variation, String token) throws Exception {
        JSONObject days = new JSONObject();
        // Every weekday flag is true and the window runs from 0:00 to 24:00, so tracking is
        // allowed whenever a test runs.
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) days.put(day, true);
        // The backend URL fills both host arguments, so every request of the session goes to the
        // test backend.
        CurrentUser user = new CurrentUser("DEMO", code, "Y", 60000, activeGps, true, password, 1000, "1", 0, "N",
                new JSONObject("{hour:0,minute:0}"), new JSONObject("{hour:24,minute:0}"), days, variation, 50,
                backend.url(), 0, 0, 0, 0, "N", 0, backend.url(), "N", 0, "N", 30, token);
        DatabaseHandler.getInstance(app).updateCurrentUser(user);
        return user;
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        // The location is stamped with the current wall-clock time and has an accuracy of 8 m.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static void simulate(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling runs the main-looper work that the delivered location queued.
        AppHost.idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s, idling the looper before each check, and then fails
        // the test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.idle();
            if (condition.call()) return;
        }
        fail("condition not reached");
    }

    /** The record the stand-in received whose phone_number field (events: event type) is that value. */
    public static JSONArray uploaded(BackendServer backend, String user, String line1Number) throws Exception {
        synchronized (backend.data) {
            JSONArray all = backend.data.optJSONArray("positions");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONArray record = all.getJSONArray(i);
                // Field 1 is the user code and field 6 is the compared value. The first match
                // wins, and null means no record matched.
                if (record.getString(1).equals(user) && record.getString(6).equals(line1Number)) return record;
            }
        }
        return null;
    }
}
