/*
 * Exercises the alert of remoteness under Robolectric. initAlertOfRemoteness is called through
 * NotificationsManagerPlugin as the JS layer would call it. Geofence transitions are produced by
 * sending the geofence's PendingIntent with the transition extras, and MyService is then started
 * by hand with the intent that was requested. Results are read from the stored geofence CLI1,
 * notification 333, and the alarm aimed at GeofenceAlarmManagerBroadcastReceiver.
 */
package com.welvoro.geofences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.Geofence;
import com.welvoro.geozones.GeoZonesTest;
import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyService;
import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.CallbackContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alert of remoteness from the JS call to Play services' transitions and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private DatabaseHandler db;
    private RemoteSales sales;

    @Before
    public void setUp() throws Exception {
        db = DatabaseHandler.getInstance(app);
        db.updateCurrentUser(GeoZonesTest.user("http://127.0.0.1:1", "N", "Y"));
        sales = AppHost.launch();
        // Every test first makes the login "N" call, the same form that deletes CLI1 in the first
        // test.
        remoteness("N", "N");
    }

    private void remoteness(String login, String state) throws Exception {
        // The arguments, as JSON array text, are in this order: login flag, client code CLI1,
        // latitude 4.6, longitude -74.08, state.
        AppHost.webView(sales).getPluginManager().getPlugin("NotificationsManagerPlugin").execute("initAlertOfRemoteness",
                "[\"" + login + "\",\"CLI1\",4.6,-74.08,\"" + state + "\"]", new CallbackContext("remoteness", AppHost.webView(sales)));
    }

    /** The geofence alarm AlarmManager holds, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the component of the intent saved in their PendingIntent, so
            // other alarms are ignored; the first match is returned.
            if (new ComponentName(app, GeofenceAlarmManagerBroadcastReceiver.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) return alarm;
        }
        return null;
    }

    /** Play services firing the geofence's PendingIntent with a GeofencingEvent; MyService gets what the receiver starts. */
    private void transition(ServiceController<MyService> service, int transition, String extra) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(4.61);
        location.setLongitude(-74.08);
        // These extras carry the transition type and the triggering location, which lies 0.01
        // degree of latitude from the geofence center.
        Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Sending the geofence's own PendingIntent with these fill-in extras delivers the event to
        // the receiver that GeofenceManager targets.
        new GeofenceManager(app, db).getPendingIntent(db.getGeofenceByCode("CLI1")).send(app, 0, event);
        AppHost.idle();
        // Robolectric only records service starts, so the requested intent that has the expected
        // extra is fed to the running service by hand.
        service.withIntent(GeoZonesTest.started(app, extra)).startCommand(0, 2);
    }

    @Test
    public void initAlertOfRemotenessCreatesUpdatesAndRemovesTheGeofence() throws Exception {
        // Login with state N stores the geofence inactive with no notification; state Y marks it
        // active and posts notification 333; a later login N deletes it.
        remoteness("Y", "N");
        assertEquals("N", db.getGeofenceByCode("CLI1").getState());
        assertNull(shadowOf(notifications).getNotification(333));
        remoteness("Y", "Y");
        assertEquals("Y", db.getGeofenceByCode("CLI1").getState());
        assertNotNull(shadowOf(notifications).getNotification(333));
        remoteness("N", "Y");
        assertNull(db.getGeofenceByCode("CLI1"));
    }

    @Test
    public void exitArmsTheAlarmThatNotifiesUntilEnter() throws Exception {
        remoteness("Y", "N");
        // The service is created and started once with an empty intent (start id 1) before any
        // transition.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, new Intent()).create().startCommand(0, 1);
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT, "doActiveAlarmGeofence");
        assertEquals("Y", db.getGeofenceByCode("CLI1").getState());
        assertNotNull(shadowOf(notifications).getNotification(333));
        // Cancelling the notification lets the later assertion show that the alarm posted it
        // again.
        notifications.cancel(333);

        // Firing the alarm by hand stands for the timeout passing. The resulting doActiveGeofence
        // start must notify again and leave an alarm scheduled.
        alarm().operation.send();
        AppHost.idle();
        service.withIntent(GeoZonesTest.started(app, "doActiveGeofence")).startCommand(0, 3);
        assertNotNull(shadowOf(notifications).getNotification(333));
        assertNotNull(alarm());

        // Entering the geofence again sets its state back to N and cancels the alarm.
        transition(service, Geofence.GEOFENCE_TRANSITION_ENTER, "stopAlarmGeofence");
        assertEquals("N", db.getGeofenceByCode("CLI1").getState());
        assertNull(alarm());
    }

    @Test
    public void theAlarmRepeatsAtTheTimeoutTheUserHasNow() throws Exception {
        remoteness("Y", "N");
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, new Intent()).create().startCommand(0, 1);
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT, "doActiveAlarmGeofence");
        CurrentUser user = db.getCurrentUser();
        // The timeout changes between the two exits, so the second exit must read the current
        // value of 90 s.
        user.setTimeoutInSecondsAlertRemoteness(90);
        db.updateCurrentUser(user);
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT, "doActiveAlarmGeofence");

        alarm().operation.send();
        AppHost.idle();
        // The rescheduled alarm is due 90 s later in elapsed-realtime milliseconds: 90 * 1000 =
        // 90000.
        assertEquals(SystemClock.elapsedRealtime() + 90000, alarm().triggerAtTime);
    }
}
