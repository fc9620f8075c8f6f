/*
 * Walks the app through the three starts a first-time user sees, then runs a command script
 * against its plugins. The first start grants the requested permissions and follows the location
 * disclosure until the app restarts. The second accepts the battery exemption and returns from
 * settings. The third reaches finishCreate, after which Bluetooth and location are set up. The
 * order matters, since each start only gets further because of grants made before it. Each script
 * line goes through AppHost.results, its results are printed, and awaitDueWork lets the work it
 * triggered finish before the next line.
 */
package com.welvoro.remotesalestouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.welvoro.activeGpsTwo.Tracking;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import backend.BackendServer;

/**
 * The start: runs the app under Robolectric as a user would (README). The backend stand-in
 * listens on backend.port; RemoteSales is launched, its dialogs are accepted, and once it has
 * reached finishCreate each line of the file named by -Dcommands ("Service action [json args]")
 * is called through Cordova's PluginManager and its callback results are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Started before any activity, so the app can reach the backend from its first start; its
        // URL is printed for whoever reads the run.
        BackendServer backend = BackendServer.start();
        System.out.println("Backend stand-in on " + backend.url());
        Application app = ApplicationProvider.getApplicationContext();
        // What androidx.startup does on a device when the app's main process starts.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());

        // First start: the permission dialog, then the location disclosure; granting ends in a restart.
        RemoteSales first = Robolectric.buildActivity(RemoteSales.class).setup().get();
        // Accepts the permission dialog; grantRequested then answers the permission request it
        // caused as granted.
        AppHost.click("Continuar");
        grantRequested(first);
        // After the grant, RemoteSales starts LocationDisclosure, and that intent is replayed into
        // a new activity.
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println("RemoteSales opened " + next.getComponent().getShortClassName());
        LocationDisclosure disclosure = Robolectric.buildActivity(LocationDisclosure.class, next).setup().get();
        // The continue button leads to permission requests. Two requests are granted in turn, and
        // the second grant ends in the restart that runUntilExit returns.
        disclosure.findViewById(R.id.continue_open).performClick();
        AppHost.ExitException exit = AppHost.runUntilExit(() -> {
            grantRequested(disclosure);
            grantRequested(disclosure);
        });
        System.out.println("LocationDisclosure restarted the app: " + exit);

        // Second start: the battery-exemption dialog; coming back from the settings restarts.
        RemoteSales second = Robolectric.buildActivity(RemoteSales.class).setup().get();
        AppHost.click("De acuerdo");
        ShadowActivity.IntentForResult settings = shadowOf(second).getNextStartedActivityForResult();
        System.out.println("RemoteSales asked for " + settings.intent.getAction());
        // The exemption is marked as held before the settings result is delivered, so the return
        // path finds it in place.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        exit = AppHost.runUntilExit(() -> shadowOf(second).receiveResult(settings.intent, Activity.RESULT_OK, null));
        System.out.println("RemoteSales restarted the app: " + exit);

        // Third start: everything granted, so RemoteSales reaches finishCreate.
        RemoteSales sales = Robolectric.buildActivity(RemoteSales.class).setup().get();
        AppHost.idle();
        AppHost.releasePoolLoopers(sales);
        // pluginEntries is private in CordovaActivity, so reflection reads it to print the
        // registered service names.
        java.lang.reflect.Field entries = org.apache.cordova.CordovaActivity.class.getDeclaredField("pluginEntries");
        entries.setAccessible(true);
        StringBuilder plugins = new StringBuilder();
        for (org.apache.cordova.PluginEntry entry : (java.util.List<org.apache.cordova.PluginEntry>) entries.get(sales)) {
            plugins.append(' ').append(entry.service);
        }
        System.out.println("RemoteSales started: " + AppHost.webView(sales).getUrl() + ", plugins:" + plugins
                + ", database open " + DatabaseHandler.getInstance(app).getReadableDatabase().isOpen());

        // The device: Bluetooth on, with one paired printer (address 00:11:22:33:44:55),
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled and reports one bonded device named Printer.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(printer));
        // and its GPS at one place, which is its last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Tracking.fix(-12.0464, -77.0428));

        // Without -Dcommands the run ends after start-up.
        String commands = System.getProperty("commands");
        if (commands == null) return;
        for (String line : Files.readAllLines(Paths.get(commands), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits on whitespace into at most three parts, so the JSON arguments keep their
            // inner spaces: "Svc act [1, 2]" gives Svc, act and [1, 2], and a two-word line gets
            // [].
            String[] parts = line.split("\\s+", 3);
            String args = parts.length > 2 ? parts[2] : "[]";
            System.out.println("> " + line);
            // The last argument, 1, is passed through to AppHost.results, and each result is
            // printed with its status name from PluginResult.StatusMessages.
            for (PluginResult result : AppHost.results(sales, parts[0], parts[1], args, 1)) {
                System.out.println("< " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
            // Lets the work started by this call finish before the next line runs.
            awaitDueWork(app);
        }
    }

    /** Lets the work that is due or running finish (30 s at most), as a device would before the next call. */
    private static void awaitDueWork(Context app) throws Exception {
        // Only enqueued and running work is checked; finished work never holds the loop.
        WorkQuery pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A wall-clock deadline 30 s ahead; when it passes, the method returns quietly even if
        // work is still due.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            boolean busy = false;
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(pending).get()) {
                // The loop stays busy while any work runs or its next schedule time has already
                // passed; work scheduled for later does not keep it waiting.
                busy |= info.getState() == WorkInfo.State.RUNNING || info.getNextScheduleTimeMillis() <= System.currentTimeMillis();
            }
            if (!busy) return;
            // the device's GPS goes on reporting its place, as a worker waiting for a fix needs
            gps.simulateLocation(Tracking.fix(-12.0464, -77.0428));
            Thread.sleep(50);
        }
    }

    /** The user accepts the permissions the activity asked for last. */
    private static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Granted " + Arrays.toString(request.requestedPermissions));
        // Grants in the app first, so that checks made while handling the result see the
        // permissions as held.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED per requested permission, in the same order.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Android hands the answer back through dispatchRequestPermissionsResult.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with the
        // request's code and an intent holding the names and results, reaching
        // onRequestPermissionsResult as Android would.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, data));
        // Runs whatever the activity posted in response to the result.
        AppHost.idle();
    }
}
