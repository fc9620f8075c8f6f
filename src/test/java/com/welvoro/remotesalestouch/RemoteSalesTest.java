/*
 * Drives the RemoteSales activity through its start-up branches under Robolectric. The tests cover
 * a full launch that loads the web view and starts inactivity broadcasts, and the database upgrade
 * from version 9. They also cover the location-disclosure and battery-exemption screens chosen by
 * which permissions are held, and the three outcomes of a permission result. Each test builds its
 * own activities. AppHost supplies launch, dialog clicks and runUntilExit, which returns the
 * ExitException raised when the activity restarts the app.
 */
package com.welvoro.remotesalestouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteSalesTest {
    /**
     * The request code the tests use when handing permission results back to RemoteSales.
     */
    private static final int PERM_REQUEST = 27384;
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void startReachesFinishCreateAndBroadcastsInactivity() throws Exception {
        // Registered before launch so that no broadcast sent during start-up is missed.
        final List<Integer> actionCodes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actionCodes.add(intent.getIntExtra("actionCode", 0));
            }
        }, new IntentFilter("remoteSalesNotification"));

        RemoteSales sales = AppHost.launch();

        // After finishCreate, the start page is loaded, the TelephonyData plugin is registered,
        // the database is open, the Google API client exists and a content observer watches
        // external images.
        assertTrue(AppHost.webView(sales).getUrl().endsWith("/index.html"));
        assertNotNull(AppHost.webView(sales).getPluginManager().getPlugin("TelephonyData"));
        assertTrue(DatabaseHandler.getInstance(app).getReadableDatabase().isOpen());
        assertNotNull(RemoteSales.getGoogleApiClient());
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());

        // Five seconds of main-looper time let the inactivity timer send its 2021 broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(actionCodes.contains(2021));

        // the user leaves the app: its inactivity broadcasts end with it
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(sales);
        // Cleared after destroy so that only broadcasts sent afterwards count, and none of them
        // may carry 2021.
        actionCodes.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(actionCodes.contains(2021));
    }

    /** Each table's column names, sorted. */
    private static String schema(SQLiteDatabase db) {
        StringBuilder out = new StringBuilder();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null)) {
            while (tables.moveToNext()) {
                List<String> columns = new ArrayList<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) columns.add(info.getString(1));
                }
                Collections.sort(columns);
                // Each line reads as the table name followed by the bracketed list toString gives,
                // such as PendingGps[autoTimeStatus, ...].
                out.append(tables.getString(0)).append(columns).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void appUpdateBringsVersionNineDatabaseToTheCurrentSchema() {
        // The handler's onCreate and onUpgrade are called on two in-memory databases, not on its
        // own file.
        DatabaseHandler handler = DatabaseHandler.getInstance(app);
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        SQLiteDatabase old = SQLiteDatabase.create(null);
        // fresh holds today's schema as the target the upgraded database must match.
        handler.onCreate(fresh);
        // a version-9 file: today's schema without what versions 10 to 16 added
        handler.onCreate(old);
        // Removes the tables that versions 10 to 16 introduced.
        for (String table : new String[]{"GeoZones", "GeoCoords", "GeoAlertDays", "PendingGeoEvents", "Geofence"}) {
            old.execSQL("DROP TABLE " + table);
        }
        for (String column : new String[]{"ClientManagementHistory.aditionalInfo", "ClientManagementHistory.displacementTime",
                "ClientManagementHistory.beforeManagementCode", "ClientManagementHistory.managementDayOrder",
                "CurrentUser.activeGeoZones", "CurrentUser.lastGeoZonesSync", "CurrentUser.rsalesForceHost",
                "CurrentUser.pendingGeoZonesSync", "CurrentUser.proximityDistance", "CurrentUser.alertOfRemoteness",
                "CurrentUser.timeoutInSecondsAlertRemoteness", "CurrentUser.rsalesToken", "PendingGps.trakingPath",
                "PendingGps.autoTimeStatus", "PendingGps.autoTimeZoneStatus", "PendingGps.timeZoneName", "DeviceInfo.lastSystemDate"}) {
            // Each entry becomes a drop statement: CurrentUser.rsalesToken turns into ALTER TABLE
            // CurrentUser DROP COLUMN rsalesToken. This relies on SQLite's DROP COLUMN support.
            old.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
        }
        // Upgrading from 9 to 16 must recreate every dropped table and column, so the two listings
        // match line for line.
        handler.onUpgrade(old, 9, 16);
        assertEquals(schema(fresh), schema(old));
    }

    @Test
    public void missingLocationOpensDisclosureAndMissingExemptionAsksForIt() throws Exception {
        // Everything but location is granted, so setup must start LocationDisclosure first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.RECORD_AUDIO);
        RemoteSales sales = Robolectric.buildActivity(RemoteSales.class).setup().get();
        assertEquals(LocationDisclosure.class.getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());

        // With location also granted, the next start shows the battery-exemption dialog, and
        // accepting it starts the system request for a result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        sales = Robolectric.buildActivity(RemoteSales.class).setup().get();
        AppHost.click("De acuerdo");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(sales).getNextStartedActivityForResult().intent.getAction());
        // back from the settings screen the app restarts
        final RemoteSales back = sales;
        // The activity result is passed back with code 234512 and resultCode 0; the activity
        // answers by restarting, which shows up as an exit and a scheduled alarm.
        AppHost.ExitException exit = AppHost.runUntilExit(() -> back.onActivityResult(234512, 0, null));
        assertNotNull(exit);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void permissionResults() throws Exception {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        // Three activities are only created, so each one can receive a single permission outcome.
        RemoteSales sales = Robolectric.buildActivity(RemoteSales.class).create().get();
        RemoteSales some = Robolectric.buildActivity(RemoteSales.class).create().get();
        RemoteSales none = Robolectric.buildActivity(RemoteSales.class).create().get();

        // all granted: the app restarts
        AppHost.grantAll();
        // grantAll makes the app hold the permissions as well, matching the all-granted results
        // handed to the activity.
        AppHost.ExitException exit = AppHost.runUntilExit(() -> sales.onRequestPermissionsResult(PERM_REQUEST, perms, new int[]{granted, granted}));
        assertNotNull(exit);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent targets RemoteSales, which is how the restart brings the app
        // back.
        assertEquals(RemoteSales.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // some denied: a toast and the activity finishes
        some.onRequestPermissionsResult(PERM_REQUEST, perms, new int[]{granted, denied});
        // One denial among the results makes the activity finish after a toast.
        assertTrue(some.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no se aceptaron todos"));

        // all denied: the settings dialog
        none.onRequestPermissionsResult(PERM_REQUEST, perms, new int[]{denied, denied});
        // With everything denied, the activity stays open and shows a dialog. Its button opens the
        // app's settings page and then finishes the activity.
        assertFalse(none.isFinishing());
        AppHost.click("Activar Permisos");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(none).getNextStartedActivity().getAction());
        assertTrue(none.isFinishing());
    }
}
