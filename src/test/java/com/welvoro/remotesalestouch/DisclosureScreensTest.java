/*
 * Tests the location disclosure screen and the manage-space screen by building them with
 * Robolectric and handing back permission answers the way the platform would.
 * continueToPermissions opens the disclosure, checks its text and presses continue, which must
 * request the foreground location permissions. answer then grants or denies those permissions and
 * dispatches the result to the activity. The tests follow the granted path to a
 * background-location request and a scheduled restart ending in exit. They follow the denied path
 * to either a toast and finish, or a dialog that leads to the app's settings.
 */
package com.welvoro.remotesalestouch;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** LocationDisclosure and ManageSpaceActivity, opened as Android opens them. */
@RunWith(RobolectricTestRunner.class)
public class DisclosureScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    private static LocationDisclosure continueToPermissions() {
        // setup() drives the activity through create, start and resume, so the view is laid out
        // before it is queried.
        LocationDisclosure screen = Robolectric.buildActivity(LocationDisclosure.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.text_info)).getText().toString().contains("ubicación"));
        screen.findViewById(R.id.continue_open).performClick();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(27385, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_LOCATION_EXTRA_COMMANDS}, request.requestedPermissions);
        return screen;
    }

    /** The user answers the last permission request, all granted or all denied; Android hands the answer back. */
    private void answer(LocationDisclosure screen, boolean granted) {
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Grants are applied in the app shadow before dispatching, so permission checks made
        // inside the callback agree with the results delivered.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // These extras are what Activity reads back to build the permissions and grantResults
        // arrays for onRequestPermissionsResult.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is a hidden Activity method, reached by reflection,
        // which delivers the answer just as the platform would.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void grantedLocationRestartsTheApp() {
        LocationDisclosure screen = continueToPermissions();
        answer(screen, true);
        // Once foreground location is granted, the screen's next request puts background location
        // first.
        assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The second grant ends in System.exit(0). runUntilExit catches it so the JVM continues
        // and its status can be checked.
        assertEquals(0, AppHost.runUntilExit(() -> answer(screen, true)).status);
        assertTrue(screen.isFinishing());
        // The restart is an alarm whose PendingIntent targets RemoteSales.
        ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(RemoteSales.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void deniedLocationClosesOrOpensSettings() {
        LocationDisclosure screen = continueToPermissions();
        // With a rationale allowed for every permission, the denial counts as one the app may ask
        // again. That leads to a toast and finish.
        for (String permission : shadowOf(screen).getLastRequestedPermission().requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(screen, false);
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Acceso a R-Sales denegado"));

        for (String permission : shadowOf(screen).getLastRequestedPermission().requestedPermissions) {
            // With no rationale allowed, the same denial takes the other branch: a dialog pointing
            // to permission settings.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        LocationDisclosure again = continueToPermissions();
        answer(again, false);
        // Clears earlier started activities so that the next one read is the settings intent
        // opened by the dialog.
        shadowOf(again).clearNextStartedActivities();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Por favor acceder a la administración de permisos"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(again).getNextStartedActivity();
        // Action and data are compared as one string, for example the details-settings action
        // followed by " package:" and the package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app.getPackageName(), settings.getAction() + " " + settings.getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void manageSpaceShowsItsLayout() {
        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        // The first child of android.R.id.content is the root of the inflated layout; its first
        // child is the title text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("R-Sales", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
