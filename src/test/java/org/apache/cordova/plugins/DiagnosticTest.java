/*
 * Drives the Diagnostic plugin through a launched app host: device state is arranged first with
 * Robolectric shadows and system settings, then each action's answer is checked. run() sends one
 * action, fails the test unless the status is OK, and returns the message as plain text for string
 * results or as JSON text otherwise. The tests cover device checks, probes against the backend
 * from AppHost.backend(), settings screens, location answers and manual pending positions in the
 * database, and window, orientation, layer and restart actions. Shared state such as the default
 * time zone, installed packages and the simulated fix is set before the calls that read it.
 */
package org.apache.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.test.core.app.ApplicationProvider;

import com.welvoro.activeGps.Position;
import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {
    /**
     * Application context for system services, settings, the package manager and permission
     * control.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    private String run(RemoteSales sales, String action, String args) throws Exception {
        PluginResult result = AppHost.exec(sales, "Diagnostic", action, args);
        // Fails with the action name when no result came back.
        assertNotNull(action, result);
        // Status ordinals are compared; the action name and message form the failure text.
        assertEquals(action + ": " + result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        // String results are read unquoted, since getMessage quotes strings as JSON; other types
        // keep their JSON text, such as the storage object.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    /** Each device check answers the state the device is in. */
    @Test
    public void deviceChecksAnswerTheDeviceState() throws Exception {
        RemoteSales sales = AppHost.launch();
        // GPS is off but the network provider is on, so isLocationEnabled must still say true
        // while isGpsEnabled says false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        // An installed package that requests ACCESS_MOCK_LOCATION makes areThereMockPermissionApps
        // answer true.
        PackageInfo mocker = new PackageInfo();
        mocker.packageName = "com.example.mocker";
        mocker.applicationInfo = new ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(mocker);
        // Build tags of test-keys make isDeviceRooted answer true.
        ShadowBuild.setTags("test-keys");
        // Data partition stats in blocks: 1,000,000 in total, 500,000 free and 400,000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 400_000);
        // Default time zone read by the time zone checks below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Lima"));

        assertEquals("true", run(sales, "isLocationEnabled", "[]"));
        assertEquals("false", run(sales, "isGpsEnabled", "[]"));
        assertEquals("true", run(sales, "isWirelessNetworkLocationEnabled", "[]"));
        assertEquals("false", run(sales, "isWifiEnabled", "[]"));
        assertEquals("true", run(sales, "isBluetoothEnabled", "[]"));
        assertEquals("false", run(sales, "isAutoTimeEnabled", "[]"));
        assertEquals("true", run(sales, "isAutoTimeZoneEnabled", "[]"));
        assertEquals("true", run(sales, "isAlwaysFinishActivitiesON", "[]"));
        assertEquals("true", run(sales, "areThereMockPermissionApps", "[]"));
        assertEquals("true", run(sales, "isDeviceRooted", "[]"));
        assertEquals("true", run(sales, "hasMobileDataCapability", "[]"));
        // Only the true/false form is checked for mobile data.
        assertTrue(run(sales, "isMobileDataEnabled", "[]").matches("true|false"));
        assertEquals("false", run(sales, "isMockSettingsON", "[]"));
        // The zone name is compared ignoring case, a different zone gives false, and no argument
        // counts as valid.
        assertEquals("true", run(sales, "isCurrentTimeZoneValid", "[\"america/lima\"]"));
        assertEquals("false", run(sales, "isCurrentTimeZoneValid", "[\"Europe/Madrid\"]"));
        assertEquals("true", run(sales, "isCurrentTimeZoneValid", "[]"));
        assertEquals(TimeZone.getDefault().getDisplayName(false, TimeZone.LONG), run(sales, "getCurrentTimeZoneName", "[]"));
        // Sizes are block counts times 4096 bytes: 1,000,000 × 4096 = 4,096,000,000 in total and
        // 400,000 × 4096 = 1,638,400,000 available, so the available count is used, not the free
        // count of 500,000.
        JSONObject storage = new JSONObject(run(sales, "getStorageInfo", "[]"));
        assertEquals(4_096_000_000L, storage.getLong("totalStorage"));
        assertEquals(1_638_400_000L, storage.getLong("avalibleStorage"));
        // The answer must fall between two clock reads taken around the call.
        long before = System.currentTimeMillis();
        long ms = Long.parseLong(run(sales, "getCurrentDateTimeAsMs", "[]"));
        assertTrue(ms >= before && ms <= System.currentTimeMillis());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), AppHost.exec(sales, "Diagnostic", "isToasterOn", "[]").getStatus());
    }

    /** isNetworkAvailable probes the URL it is given; a non-200 answer shows the maintenance toast. */
    @Test
    public void networkChecksProbeTheGivenHostOrAnswerOffline() throws Exception {
        RemoteSales sales = AppHost.launch();
        BackendServer backend = AppHost.backend();
        assertEquals("true", run(sales, "isDeviceConnected", "[]"));
        // A URL that the backend answers with 200 gives true and shows no toast.
        assertEquals("true", run(sales, "isNetworkAvailable", "[\"" + backend.url() + "/_received\", 5]"));
        assertNull(ShadowToast.getLatestToast());
        // A non-200 answer gives false; the maintenance toast only appears after AppHost.idle lets
        // pending work run.
        assertEquals("false", run(sales, "isNetworkAvailable", "[\"" + backend.url() + "/en-mantenimiento\", 5]"));
        AppHost.idle();
        assertEquals("Sistema en mantenimiento. Intente mas tarde", ShadowToast.getTextOfLatestToast());

        // With no active network, isDeviceConnected is false, and the probe of the URL that
        // answered true before now answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("false", run(sales, "isDeviceConnected", "[]"));
        assertEquals("false", run(sales, "isNetworkAvailable", "[\"" + backend.url() + "/_received\", 5]"));
    }

    /** Each switchTo*Settings opens its settings screen. */
    @Test
    public void switchToSettingsOpensEachScreen() throws Exception {
        RemoteSales sales = AppHost.launch();
        // Each pair holds the name that goes inside switchTo…Settings and the intent action
        // expected; Wireless opens the data roaming settings.
        String[][] screens = {
                {"Location", Settings.ACTION_LOCATION_SOURCE_SETTINGS}, {"Wifi", Settings.ACTION_WIFI_SETTINGS},
                {"Bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS}, {"Date", Settings.ACTION_DATE_SETTINGS},
                {"Wireless", Settings.ACTION_DATA_ROAMING_SETTINGS},
                {"Development", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS},
                {"InternalStorage", Settings.ACTION_INTERNAL_STORAGE_SETTINGS}};
        for (String[] screen : screens) {
            run(sales, "switchTo" + screen[0] + "Settings", "[]");
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activity started by its own call.
            assertEquals(screen[1], shadowOf(sales).getNextStartedActivity().getAction());
        }
    }

    /** Location answers the device's location, or nothing without a fix or permission; a manual location is stored as a pending GPS row. */
    @Test
    public void locationActionsAndManualPendingRow() throws Exception {
        RemoteSales sales = AppHost.launch();
        // Before any fix, getGpsStatus is an empty object and getCurrentLocation is an ERROR with
        // the not-obtained text.
        assertEquals("{}", run(sales, "getGpsStatus", "[]"));
        PluginResult noFix = AppHost.exec(sales, "Diagnostic", "getCurrentLocation", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noFix.getStatus());
        assertEquals("Ubicación no obtenida", noFix.getStrMessage());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-12.05);
        fix.setLongitude(-77.04);
        fix.setAccuracy(20);
        fix.setTime(1765000000000L);
        // The simulated network fix becomes the known location; the answer holds timestampMs and a
        // coords object with latitude, longitude and accuracy, in that JSON order.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("{\"timestampMs\":1765000000000,\"coords\":{\"latitude\":-12.05,\"longitude\":-77.04,\"accuracy\":20}}",
                run(sales, "getCurrentLocation", "[]"));
        assertEquals(-12.05, new JSONObject(run(sales, "getGpsStatus", "[]")).getJSONObject("coords").getDouble("latitude"), 0);

        // Seven arguments: user, company, latitude, longitude and accuracy, then two that the row
        // stores as SIM serial and network operator; the comma decimals are stored as the given
        // text.
        run(sales, "insertManualLocationPending", "[\"U01\", \"C01\", \"-12,0464\", \"-77,0428\", \"15\", \"8991000\", \"71610\"]");
        // Two arguments fail with ERROR and add no row, as the count of 1 below shows.
        assertEquals(PluginResult.Status.ERROR.ordinal(), AppHost.exec(sales, "Diagnostic", "insertManualLocationPending", "[\"U01\", \"C01\"]").getStatus());
        List<Position> rows = DatabaseHandler.getInstance(app).getAllPositions();
        assertEquals(1, rows.size());
        Position row = rows.get(0);
        // The plugin sets the type to manual and line1Number to MLA_RP itself; they don't come
        // from the arguments.
        assertEquals("U01|C01|-12,0464|-77,0428|15|manual|MLA_RP|8991000|71610", String.join("|", row.getUser(), row.getCompany(),
                row.getLatitude(), row.getLongitude(), row.getAccuracy(), row.getType(), row.getLine1Number(),
                row.getSimSerialNumber(), row.getNetworkOperator()));
        // The row is stamped with a positive time at insertion.
        assertTrue(row.getTime() > 0);

        // Without fine location permission, getCurrentLocation errors and getGpsStatus goes back
        // to {}, despite the earlier fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginResult denied = AppHost.exec(sales, "Diagnostic", "getCurrentLocation", "[]");
        assertTrue(denied.getStrMessage().startsWith("No hay permisos"));
        assertEquals("{}", run(sales, "getGpsStatus", "[]"));
    }

    /** Window flags, orientation, layer type; restartApp arms the relaunch alarm before ending the process. */
    @Test
    public void windowActionsAndRestart() throws Exception {
        RemoteSales sales = AppHost.launch();
        // N sets FLAG_SECURE on the window and Y clears it.
        run(sales, "disabledScreenshot", "[\"N\"]");
        assertTrue((sales.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        run(sales, "disabledScreenshot", "[\"Y\"]");
        assertEquals(0, sales.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // LANDSCAPE sets landscape, no argument leaves the orientation as it is, and lowercase
        // landscape doesn't match, so it gives portrait.
        assertEquals("true", run(sales, "changeOrientationScreen", "[\"LANDSCAPE\"]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sales.getRequestedOrientation());
        assertEquals("true", run(sales, "changeOrientationScreen", "[]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sales.getRequestedOrientation());
        assertEquals("true", run(sales, "changeOrientationScreen", "[\"landscape\"]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sales.getRequestedOrientation());

        // The WebView's layer switches to software rendering.
        assertEquals("true", run(sales, "disableHardwareAcceleration", "[]"));
        assertEquals(View.LAYER_TYPE_SOFTWARE, AppHost.webView(sales).getView().getLayerType());

        // Both actions must end the process with status 0 after arming an RTC alarm whose intent
        // relaunches RemoteSales.
        for (String action : new String[]{"restartApp", "enableHardwareAcceleration"}) {
            // runUntilExit returns the exit the action caused; runtime exceptions pass through
            // unchanged, and checked ones are wrapped in AssertionError.
            AppHost.ExitException exit = AppHost.runUntilExit(() -> {
                try {
                    AppHost.exec(sales, "Diagnostic", action, "[]");
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertNotNull(action, exit);
            assertEquals(0, exit.status);
            // The next scheduled alarm is the one the action armed, and its PendingIntent's saved
            // intent names RemoteSales.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertEquals(RemoteSales.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
