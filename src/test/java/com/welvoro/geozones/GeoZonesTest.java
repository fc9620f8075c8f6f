/*
 * Runs geozones end to end. MyService starts and syncs zones from the backend, pings the alert on
 * each ACTION_TIME_TICK, and turns simulated GPS locations with GNSS status into entry and exit
 * events posted to the backend. It keeps events pending while the host fails, sends them on a
 * later tick, and stops once the backend user is flagged as used on another device. Before each
 * test, the default time zone is fixed and the LocalBroadcastManager singleton is cleared.
 */
package com.welvoro.geozones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyService;
import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Geozones from MyService's start to the events the backend keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsStatusLocationManager.class)
public class GeoZonesTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer backend;
    private DatabaseHandler db;
    /**
     * Holds the wall-clock time of the last simulated location. It starts one hour back, and each
     * location adds its afterMs, 60000 by default.
     */
    private long fixTime = System.currentTimeMillis() - 3600000;

    public static CurrentUser user(String host, String geoZones, String alertOfRemoteness) {
        // The arguments build the session: active GPS off, geozones and the alert of remoteness as
        // given, the same host in both host positions, and the token tok-vend01.
        return new CurrentUser("DEMO", "VEND01", "Y", 60000, "N", false, "1234", 0, "1", 0, "N", new JSONObject(),
                new JSONObject(), new JSONObject(), "N", 30, host, 0, 0, 0, 0, geoZones, 0, host, "N", 100,
                alertOfRemoteness, 30, "tok-vend01");
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 400 times, 25 ms apart (about 10 s), idling each time. The final assertion
        // makes a timeout fail the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(25);
        }
        AppHost.idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The next service start the app asked for that carries the extra. */
    public static Intent started(Application app, String extra) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.hasExtra(extra)) intent = shadowOf(app).getNextStartedService();
        return intent;
    }

    @Before
    public void setUp() throws Exception {
        // A fixed GMT-05:00 offset keeps any time-of-day logic independent of the machine's zone;
        // tearDown restores the original.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // Each test stands for a new app process: the previous test's zones stop hearing fixes.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling mInstance makes LocalBroadcastManager build a new instance, which drops the
        // receivers registered by earlier tests.
        broadcasts.set(null, null);
        AppHost.grantAll();
        backend = AppHost.backend();
        db = DatabaseHandler.getInstance(app);
        // The DatabaseHandler instance is not reset here, so zones and pending events from earlier
        // tests are deleted.
        db.deleteAllGeoZones();
        for (PendingGeoEvent e : db.getPendingGeoEvents()) e.delete(db);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void tick() {
        // ACTION_TIME_TICK is the per-minute system broadcast. Sending it by hand triggers the
        // per-minute ping and retry work checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.idle();
    }

    private void fix(double lat, double lng) {
        fix(lat, lng, 8, 60000);
    }

    /** A fix taken afterMs after the previous one. */
    private void fix(double lat, double lng, float accuracy, long afterMs) {
        // The shadow clock moves one minute per location, so successive locations carry different
        // elapsedRealtimeNanos.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(fixTime += afterMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setExtras(new Bundle());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Four satellites: one at the zenith and three at 30 degrees elevation, 120 degrees apart
        // in azimuth, all used in the position.
        float[][] azEl = {{0, 90}, {0, 30}, {120, 30}, {240, 30}};
        for (int i = 0; i < azEl.length; i++) {
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 40, azEl[i][1], azEl[i][0], true, true, true, false, 0, false, 0);
        }
        shadowOf(manager).simulateGnssStatus(satellites.build());
    }

    /** The zone threads that are alive. */
    private static Set<Thread> geoThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // ActiveGeoZone is a Thread, so zone threads are picked out by type among all live
            // threads.
            if (t instanceof ActiveGeoZone) threads.add(t);
        }
        return threads;
    }

    private int events() {
        JSONArray kept = backend.data.optJSONArray("geozone_events");
        return kept == null ? 0 : kept.length();
    }

    private void forceHost(String host) {
        CurrentUser user = db.getCurrentUser(true);
        user.setRsalesForceHost(host);
        db.updateCurrentUser(user);
    }

    private ServiceController<MyService> startAndSync() throws Exception {
        // The sync count is read before the service starts, so exactly one new geozones.sync
        // request is expected.
        db.updateCurrentUser(user(backend.url(), "Y", "N"));
        int syncs = backend.received("geozones.sync").size();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, new Intent()).create().startCommand(0, 1);
        // The service counts as ready when one zone is stored and the pending-sync flag is
        // cleared.
        await(() -> db.getGeoZonesCount() == 1 && !db.getCurrentUser().isPendingGeoZonesSync());
        assertEquals(syncs + 1, backend.received("geozones.sync").size());
        return service;
    }

    @Test
    public void syncActivateEntryExitRetryAndMultiDeviceStop() throws Exception {
        Set<Thread> earlier = geoThreads();
        ServiceController<MyService> service = startAndSync();
        int pings = backend.received("geozones.ping").size();
        tick();
        await(() -> backend.received("geozones.ping").size() == pings + 1);
        // The ping sent after the first tick names alert 801.
        assertEquals("801", backend.received("geozones.ping").get(pings).param("alert_id"));

        int kept = events();
        // Moving from outside (4.605) to inside (4.600) raises one entry event (type 1); moving
        // back out raises the exit (type 2).
        fix(4.605, -74.080);
        fix(4.600, -74.080);
        await(() -> events() == kept + 1);
        fix(4.605, -74.080);
        await(() -> events() == kept + 2);
        JSONArray posted = backend.data.getJSONArray("geozone_events");
        assertEquals("1", posted.getJSONObject(kept).getString("event_type"));
        JSONObject exit = posted.getJSONObject(kept + 1);
        assertEquals("2", exit.getString("event_type"));
        assertEquals(8.0 / 3, Double.parseDouble(exit.getString("tracking").split(";")[10]), 1e-9);

        forceHost("http://127.0.0.1:1");
        fix(4.600, -74.080);
        fix(4.605, -74.080);
        await(() -> db.getPendingGeoEvents().size() == 2);
        forceHost(backend.url());
        // Three ticks after the host is restored leave both events pending; only the fourth tick
        // sends them, as the assertions below require.
        for (int minute = 2; minute <= 4; minute++) tick();
        Thread.sleep(300);
        assertEquals(kept + 2, events());
        assertEquals(2, db.getPendingGeoEvents().size());
        tick();
        await(() -> events() == kept + 4 && db.getPendingGeoEvents().isEmpty());

        Set<Thread> running = geoThreads();
        // Only zone threads started during this test are kept, so threads from earlier tests do
        // not count.
        running.removeAll(earlier);
        assertEquals(1, running.size());
        JSONArray users = backend.data.getJSONArray("users");
        JSONObject vendor = users.getJSONObject(0);
        // The VEND01 entry is looked up in the backend's user list; setting the flag on it must
        // make the next location stop geozones and delete every zone.
        for (int i = 0; !vendor.getString("code").equals("VEND01"); i++) vendor = users.getJSONObject(i);
        vendor.put("used_on_other_device", true);
        try {
            fix(4.600, -74.080);
            await(() -> !db.getCurrentUser().isActiveGeoZones() && db.getGeoZonesCount() == 0);
        } finally {
            // The flag is removed in finally so the shared backend data does not carry it into
            // later tests.
            vendor.remove("used_on_other_device");
        }
        // No event is posted for the location that triggered the stop.
        assertEquals(kept + 4, events());
        // The stopped zone ends its thread.
        for (Thread t : running) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        // The stopGeoZonesMD start the app requested is delivered, and geozones must stay off
        // afterwards.
        service.withIntent(started(app, "stopGeoZonesMD")).startCommand(0, 2);
        assertFalse(db.getCurrentUser().isActiveGeoZones());
    }

    @Test
    public void aFixAfterARejectedOneIsJudgedFromTheAcceptedOneAndAlertsShow() throws Exception {
        startAndSync();
        tick();
        int kept = events();
        // Outside (accepted), then less accurate than the zone allows (rejected), then inside one
        // second later: walking pace from the accepted fix, so it is taken and raises the entry.
        fix(4.605, -74.080);
        fix(4.610, -74.080, 80, 60000);
        fix(4.600, -74.080, 8, 1000);
        await(() -> events() == kept + 1);
        assertEquals("1", backend.data.getJSONArray("geozone_events").getJSONObject(kept).getString("event_type"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The entry notification, id 501, must use a channel that has actually been created.
        Notification entry = shadowOf(notifications).getNotification(501);
        assertNotNull(notifications.getNotificationChannel(entry.getChannelId()));
    }

    @Test
    public void markPendingGeoZonesSyncMakesTheNextTickSync() throws Exception {
        startAndSync();
        RemoteSales sales = AppHost.launch();
        // The plugin is called as the JS layer would call it and must answer OK.
        assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(sales, "GeoZoneManagerPlugin", "markPendingGeoZonesSync", "[]").getStatus());
        assertTrue(db.getCurrentUser(true).isPendingGeoZonesSync());
        int syncs = backend.received("geozones.sync").size();
        tick();
        await(() -> !db.getCurrentUser().isPendingGeoZonesSync());
        assertEquals(syncs + 1, backend.received("geozones.sync").size());
        // The sync on the next tick sends alert code 801 and leaves exactly one zone.
        assertEquals("801", backend.received("geozones.sync").get(syncs).param("alert_codes"));
        assertEquals(1, db.getGeoZonesCount());
    }
}
