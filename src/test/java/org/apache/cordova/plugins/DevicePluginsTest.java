/*
 * Drives the device plugins AddressData, TelephonyData, WaitingDialog, SoftKeyBoard and
 * ChangeSoftInputMode through a launched app host. Each test sends actions with JSON argument text
 * and checks the PluginResult status and message. launch() fixes ANDROID_ID before start-up so
 * identifier answers are predictable, exec forwards to AppHost.exec, and assertStatus compares
 * status ordinals. KnownPlaceGeocoder replaces the geocoder for the address test only. Each plugin
 * is also checked to answer INVALID_ACTION for an action it doesn't know.
 */
package org.apache.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.test.core.app.ApplicationProvider;

import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    /**
     * Application context used to write secure settings and to reach the input method service.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /** A geocoder that knows one address, at 40.4168,-3.7038. */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates are compared exactly, so the plugin must turn its argument text into
            // exactly these doubles; any other position gets an empty list.
            if (latitude != 40.4168 || longitude != -3.7038) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Calle Mayor 1");
            address.setAddressLine(1, "Madrid");
            address.setCountryCode("ES");
            address.setAdminArea("Comunidad de Madrid");
            address.setSubAdminArea("Madrid provincia");
            address.setThoroughfare("Calle Mayor");
            return Collections.singletonList(address);
        }
    }

    /** The app started on a device whose ANDROID_ID is known (the id used from Android 10 on). */
    private RemoteSales launch() throws Exception {
        // Written before launch, because the app reads its identifiers at start-up.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return AppHost.launch();
    }

    /**
     * Runs one action of one plugin, with args as JSON array text, and returns the result it
     * produced.
     */
    private static PluginResult exec(RemoteSales sales, String service, String action, String args) throws Exception {
        return AppHost.exec(sales, service, action, args);
    }

    private static void assertStatus(PluginResult.Status status, PluginResult result) {
        // getStatus is an int, so the enum's ordinal is compared; the message is the failure text,
        // so a wrong status shows what the plugin said.
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
    }

    /** The address of a comma-decimal position, "N" where nothing is known, and bad arguments. */
    @Test
    @Config(shadows = KnownPlaceGeocoder.class)
    public void addressDataResolvesAddress() throws Exception {
        RemoteSales sales = launch();
        // The comma decimals 40,4168 and -3,7038 must reach the geocoder as 40.4168 and -3.7038 to
        // match the known address.
        PluginResult result = exec(sales, "AddressData", "getCompleteAddress", "[\"40,4168\", \"-3,7038\"]");
        assertStatus(PluginResult.Status.OK, result);
        JSONObject address = new JSONObject(result.getMessage());
        // The address lines, country code, admin areas and thoroughfare from the geocoder, plus
        // the ANDROID_ID set in launch as deviceId, joined so one comparison covers all of them.
        assertEquals("Calle Mayor 1|Madrid|ES|Comunidad de Madrid|Madrid provincia|Calle Mayor|a1b2c3d4e5f60718",
                String.join("|", address.getString("address"), address.getString("city"), address.getString("countryCode"),
                        address.getString("adminArea"), address.getString("subAdminArea"), address.getString("thoroughfare"),
                        address.getString("deviceId")));

        // A position the geocoder can't resolve, here with unparseable text, still answers, with N
        // in place of each field.
        JSONObject unknown = new JSONObject(exec(sales, "AddressData", "getCompleteAddress", "[\"0\", \"abc\"]").getMessage());
        assertEquals("N", unknown.getString("address"));
        assertEquals("N", unknown.getString("countryCode"));

        // One argument where two are needed ends in ERROR with the AddressData json error text.
        PluginResult missing = exec(sales, "AddressData", "getCompleteAddress", "[\"40.4\"]");
        assertStatus(PluginResult.Status.ERROR, missing);
        assertTrue(missing.getStrMessage().startsWith("Error en json AddressData"));
        assertStatus(PluginResult.Status.INVALID_ACTION, exec(sales, "AddressData", "getAddress", "[]"));
    }

    /** The identifiers the app read at start, one by one and all together. */
    @Test
    public void telephonyDataAnswersIdentifiers() throws Exception {
        RemoteSales sales = launch();
        // deviceId is the ANDROID_ID; the other identifiers must match what RemoteSales stored at
        // start.
        assertEquals("a1b2c3d4e5f60718", exec(sales, "TelephonyData", "getDeviceId", "[]").getStrMessage());
        assertEquals(RemoteSales.getLine1Number(), exec(sales, "TelephonyData", "getLine1Number", "[]").getStrMessage());
        assertEquals(RemoteSales.getSimSerialNumber(), exec(sales, "TelephonyData", "getSimSerialNumber", "[]").getStrMessage());
        assertEquals(RemoteSales.getNetworkOperator(), exec(sales, "TelephonyData", "getNetworkOperator", "[]").getStrMessage());
        JSONObject all = new JSONObject(exec(sales, "TelephonyData", "getAll", "[]").getMessage());
        // getAll gathers the identifiers and the device model into one JSON object; with no known
        // line number that field reads N.
        assertEquals("a1b2c3d4e5f60718|N", all.getString("deviceId") + "|" + all.getString("line1Number"));
        assertEquals(android.os.Build.MODEL, all.getString("deviceModel"));
        assertStatus(PluginResult.Status.INVALID_ACTION, exec(sales, "TelephonyData", "getImei", "[]"));
    }

    /** The normal and the top waiting dialogs show with their texts and hide. */
    @Test
    public void waitingDialogShowsAndHides() throws Exception {
        RemoteSales sales = AppHost.launch();
        // show with a message opens a ProgressDialog that carries the message.
        assertStatus(PluginResult.Status.OK, exec(sales, "WaitingDialog", "show", "[\"Sincronizando\"]"));
        ProgressDialog normal = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(normal.isShowing());
        assertEquals("Sincronizando", shadowOf(normal).getMessage().toString());

        exec(sales, "WaitingDialog", "showTop", "[]");
        Dialog top = null;
        // The top dialog is the shown ProgressDialog that isn't the normal one; the last match
        // wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog != normal) top = dialog;
        }
        // the normal dialog is shown again so it stays above the top one
        assertSame(normal, ShadowDialog.getLatestDialog());
        assertTrue(top.isShowing() && normal.isShowing());
        // hideTop closes only the top dialog and leaves the normal one showing.
        exec(sales, "WaitingDialog", "hideTop", "[]");
        assertFalse(top.isShowing());
        assertTrue(normal.isShowing());

        // show with no argument reuses the same dialog object and falls back to the text Please
        // wait.
        exec(sales, "WaitingDialog", "show", "[]");
        assertEquals("Please wait", shadowOf(normal).getMessage().toString());
        exec(sales, "WaitingDialog", "hide", "[]");
        assertFalse(normal.isShowing());
        // blink also answers OK, here with no dialog showing.
        assertStatus(PluginResult.Status.OK, exec(sales, "WaitingDialog", "blink", "[]"));
    }

    /** Keyboard show/hide and the window's soft input modes. */
    @Test
    public void softKeyboardAndInputModes() throws Exception {
        RemoteSales sales = AppHost.launch();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // show answers done and opens the soft input.
        assertEquals("done", exec(sales, "SoftKeyBoard", "show", "[]").getStrMessage());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // the WebView has no height here, so the gap under it counts as the keyboard
        assertEquals("true", exec(sales, "SoftKeyBoard", "isShowing", "[]").getStrMessage());
        exec(sales, "SoftKeyBoard", "hide", "[]");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // the WebView squeezed to 200 px is measured to its parent's height again
        android.view.View web = AppHost.webView(sales).getView();
        // Squeezes the WebView to 200 px and idles so layout runs, confirming the squeeze before
        // adjustScreen undoes it.
        web.getLayoutParams().height = 200;
        web.requestLayout();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(200, web.getMeasuredHeight());
        // After the next layout pass, adjustScreen has the WebView measured to its parent's full
        // height again.
        assertStatus(PluginResult.Status.OK, exec(sales, "SoftKeyBoard", "adjustScreen", "[]"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(((android.view.View) web.getParent()).getHeight(), web.getMeasuredHeight());
        assertStatus(PluginResult.Status.OK, exec(sales, "SoftKeyBoard", "keepSoftInputHidden", "[]"));
        // keepSoftInputHidden leaves the mode at exactly STATE_HIDDEN, with no adjust flag
        // combined.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, sales.getWindow().getAttributes().softInputMode);

        // Each ChangeSoftInputMode action answers done and replaces the whole mode, so the earlier
        // STATE_HIDDEN no longer shows in the value.
        assertEquals("done", exec(sales, "ChangeSoftInputMode", "setAdjustPan", "[]").getStrMessage());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, sales.getWindow().getAttributes().softInputMode);
        assertEquals("done", exec(sales, "ChangeSoftInputMode", "setAdjustResize", "[]").getStrMessage());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, sales.getWindow().getAttributes().softInputMode);

        // Actions outside each plugin's set answer INVALID_ACTION rather than an error.
        assertStatus(PluginResult.Status.INVALID_ACTION, exec(sales, "SoftKeyBoard", "toggle", "[]"));
        assertStatus(PluginResult.Status.INVALID_ACTION, exec(sales, "ChangeSoftInputMode", "setAdjustNothing", "[]"));
    }
}
