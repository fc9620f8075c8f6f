/*
 * Checks how the app reacts to boot and device events, and how MyService runs the first active-GPS
 * tracking. The Tracking helper handles setup, login, backend access, simulated locations and
 * waiting. Each test logs in a seller against the local backend, starts MyService or sends a
 * system broadcast. It then checks scheduled alarms, started services, unique work, positions
 * stored in the database and records uploaded to the backend. Stored events are told apart from
 * positions by Position.isEvent, and gpsOneEvents lists their getLine1Number values in stored
 * order.
 */
package com.welvoro.remotesalestouch;

import static com.welvoro.activeGpsTwo.Tracking.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.work.WorkManager;

import com.welvoro.activeGps.ActiveGpsAlarmManagerBroadcastReceiver;
import com.welvoro.activeGps.Position;
import com.welvoro.activeGpsTwo.ActiveGpsWorker;
import com.welvoro.activeGpsTwo.Tracking;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import backend.BackendServer;

/** Boot, device events, MyService and GPS one. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private DatabaseHandler db;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Tracking.setUp prepares the shared state and returns the database; tearDown undoes it
        // after every test.
        db = Tracking.setUp();
        backend = Tracking.backend();
    }

    @After
    public void tearDown() {
        Tracking.tearDown();
    }

    private ServiceController<MyService> start(Intent intent) {
        // Flags 0 and start id 1. Later commands in a test pass increasing start ids, as the
        // platform would.
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    private List<String> gpsOneEvents() {
        List<String> events = new java.util.ArrayList<>();
        for (Position p : db.getAllPositionsToActiveGpsOne()) if (p.isEvent()) events.add(p.getLine1Number());
        return events;
    }

    @Test
    public void bootStartsMyServiceAndBackgroundProcesses() throws Exception {
        Tracking.login(backend, "VEND01", "1234", "W", "N", "tok-vend01");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot path is asynchronous, so the test waits for the DEVICE_TURN_ON record to reach
        // the backend before checking what was started.
        Tracking.waitUntil(() -> Tracking.uploaded(backend, "VEND01", "DEVICE_TURN_ON") != null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // A start caused by boot carries isBooting, which is what records DEVICE_TURN_ON.
        assertTrue(started.getBooleanExtra("isBooting", false));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORKER_LOCATION_MAIN").get().isEmpty());
    }

    @Test
    public void startRunsInitMeAndFollowsExtras() throws Exception {
        Tracking.login(backend, "VEND02", "5678", "Z", "N", "tok-vend02");
        // An isBooting start stores DEVICE_TURN_ON exactly once, as the event list below shows.
        ServiceController<MyService> service = start(new Intent().putExtra("isBooting", true));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(MyServiceAlarmManagerBroadcastReceiver.isAlarmUp(app));
        assertTrue(ActiveGpsAlarmManagerBroadcastReceiver.isAlarmUp(app));
        assertEquals(List.of("DEVICE_TURN_ON"), gpsOneEvents());

        // An isShutdown start stores DEVICE_TURN_OFF, the second event checked at the end.
        service.withIntent(new Intent().putExtra("isShutdown", true)).startCommand(0, 2);
        // With the GPS provider off, the doMyServiceWork run must post notification 1112.
        shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        service.withIntent(new Intent().putExtra("doMyServiceWork", true)).startCommand(0, 3);
        assertNotNull(shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1112));

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.idle();
        // A connectivity change starts the service again, carrying the changeNetwork extra.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("changeNetwork", false));

        // The STOP_SERVICE action makes the service stop itself.
        service.withIntent(new Intent("com.welvoro.remotesalestouch.STOP_SERVICE")).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service cancels the active-GPS alarm and stores SERVICE_DESTROY as the
        // last event.
        assertFalse(ActiveGpsAlarmManagerBroadcastReceiver.isAlarmUp(app));
        assertEquals(List.of("DEVICE_TURN_ON", "DEVICE_TURN_OFF", "SERVICE_DESTROY"), gpsOneEvents());
        // MyService's own alarm is cancelled explicitly, and then checked as down.
        MyServiceAlarmManagerBroadcastReceiver.cancelAlarm(app);
        assertFalse(MyServiceAlarmManagerBroadcastReceiver.isAlarmUp(app));
    }

    @Test
    public void gpsOneAlarmStoresFixThatIsUploaded() throws Exception {
        Tracking.login(backend, "VEND02", "5678", "Z", "Y", "tok-vend02");
        ServiceController<MyService> service = start(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires only the alarms whose PendingIntent targets
        // ActiveGpsAlarmManagerBroadcastReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (new ComponentName(app, ActiveGpsAlarmManagerBroadcastReceiver.class)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) alarms.fireAlarm(alarm);
        }
        AppHost.idle();
        Intent tick;
        while (!(tick = shadowOf(app).getNextStartedService()).getBooleanExtra("doActiveGpsWork", false)) ;
        assertTrue(ActiveGpsAlarmManagerBroadcastReceiver.lastExecuteTime > 0);

        service.withIntent(tick).startCommand(0, 2);
        Tracking.simulate(Tracking.fix(-12.0464, -77.0428));
        // Two work runs with two locations about 1.1 s apart must leave exactly one stored
        // position beyond the events.
        Thread.sleep(1100);
        service.withIntent(tick).startCommand(0, 3);
        Tracking.simulate(Tracking.fix(-12.0465, -77.0428));
        assertEquals(1, db.getAllPositionsToActiveGpsOne().size() - gpsOneEvents().size());

        ActiveGpsWorker.processActiveGpsOldPendings(app);
        // Uploads run in the background; a pending count of zero means every stored position was
        // sent.
        Tracking.waitUntil(() -> db.getPendingGpsCount() == 0);
        JSONArray fix = Tracking.uploaded(backend, "VEND02", "N");
        // The uploaded record marked "N" holds the latitude at index 3, written with a comma as
        // decimal separator, and the provider at index 5.
        assertEquals("-12,0464", fix.getString(3));
        assertEquals("gps", fix.getString(5));
    }

    @Test
    public void deviceEventsAreStoredAndUploaded() throws Exception {
        // the device is registered for pushes (FcmRegister)
        db.updateDeviceInfo(new DeviceInfo("fcm-token", new java.sql.Date(System.currentTimeMillis())));
        Tracking.login(backend, "VEND01", "1234", "W", "N", "tok-vend01");
        // Automatic time starts off so that switching it on later counts as a change.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start(new Intent());
        // Shutdown stores DEVICE_TURN_OFF; the time-zone change carries the new zone name in its
        // extra.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/Lima"));
        // the user turns automatic time on, and the clock is set
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Tracking.waitUntil(() -> Tracking.uploaded(backend, "VEND01", "TIMEZONE_CHANGED") != null
                && Tracking.uploaded(backend, "VEND01", "DEVICE_TURN_OFF") != null
                && Tracking.uploaded(backend, "VEND01", "TIME_CHANGED") != null);
        // Index 10 holds the detail text. For a zone change, it is the new zone followed by " ->".
        assertTrue(Tracking.uploaded(backend, "VEND01", "TIMEZONE_CHANGED").getString(10).startsWith("America/Lima ->"));
        assertTrue(Tracking.uploaded(backend, "VEND01", "TIME_CHANGED").getString(10).startsWith("Fecha-Hora real antes del cambio: "));
        // After automatic time is turned on and the clock is changed, the stored last time status
        // becomes "Y".
        assertEquals("Y", db.getDeviceInfo().getLastTimeStatus());
    }
}
