/*
 * Robolectric tests that drive the Zebra, Bixolon and TSC printer plugins through the app's
 * Cordova plugin manager, with the default Bluetooth adapter enabled and bonded to a single device
 * named RP4 at MAC. pairPrinter runs before each test, so every test starts from a freshly
 * launched app with the same pairing. Actions answered at once go through AppHost.exec. Actions
 * answered later go through call, whose list keeps collecting every result that plugin call sends,
 * and await polls that list until it holds an exact count. A connect call's list also receives the
 * later disconnect state, so tests keep that list and read its events by index.
 */
package org.apache.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.bixolon.printer.BixolonPrinter;
import com.example.tscdll.TSCActivity;
import com.welvoro.remotesalestouch.AppHost;
import com.welvoro.remotesalestouch.RemoteSales;
import com.zebra.sdk.comm.BluetoothConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The printer plugins on paired stand-in printers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterPluginsTest {
    /**
     * Address of the one bonded device; each test connects to it and reads back what was sent to
     * it under this key, while 00:00:00:00:00:01, which is not bonded, is used for the connects
     * that fail.
     */
    static final String MAC = "00:11:22:AA:BB:CC";
    private RemoteSales app;

    @Before
    public void pairPrinter() throws Exception {
        app = AppHost.launch();
        // Before any plugin runs, the adapter is enabled and its bonded set holds only this
        // device, so each findPrinter answer lists it at index 0.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("RP4");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /** Calls the plugin as the JS bridge does; the list fills with every result sent later on. */
    static List<PluginResult> call(RemoteSales app, String service, String action, String args) throws Exception {
        // A copy-on-write list, because results may be appended from the plugin's own threads
        // while await reads its size on the test thread.
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CordovaWebView webView = AppHost.webView(app);
        // Results never reach a web view: every sendPluginResult, including ones sent long after
        // execute returns, is appended to results. Exceptions thrown by execute, such as
        // JSONException for missing arguments, reach the caller, and the assertThrows checks rely
        // on that.
        boolean valid = webView.getPluginManager().getPlugin(service).execute(action, args, new CallbackContext(service, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        // execute returns false for an action the plugin does not handle; recording that as an
        // INVALID_ACTION result lets callers assert on it like any other answer.
        if (!valid) results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
        return results;
    }

    /**
     * Polls for up to 500 rounds of AppHost.idle and a 10 ms sleep, about five seconds, then
     * asserts that the size equals count exactly, so an extra result fails as surely as a missing
     * one; for example, await(events, 4) after the three connect events waits for the disconnect
     * state.
     */
    static List<PluginResult> await(List<PluginResult> results, int count) throws Exception {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
        return results;
    }

    /**
     * The message of each plugin result here is the text of a JSON object; a message that is not
     * an object throws JSONException.
     */
    static JSONObject json(PluginResult result) throws JSONException {
        return new JSONObject(result.getMessage());
    }

    @Test
    public void zebraPrintsOnItsPrinter() throws Exception {
        // findPrinter is answered synchronously, and the bonded device is the first and only
        // printer listed.
        JSONObject found = json(AppHost.exec(app, "ZebraPlugin", "findPrinter", "[]")).getJSONArray("printers").getJSONObject(0);
        assertEquals(MAC + " RP4", found.getString("bluetoothAddress") + " " + found.getString("model"));
        assertEquals("CONNECTED", json(AppHost.exec(app, "ZebraPlugin", "connect", "[\"" + MAC + "\"]")).getString("state"));
        // A 22-character text with textLength 12, emphasized, with an empty size.
        String item = "{\"text\":\"Cliente 0042 Abarrotes\",\"textLength\":12,\"alignment\":\"LEFT\",\"attribute\":\"EMPHASIZED\",\"size\":\"\",\"lineFeed\":1}";
        assertEquals("PRINTED", json(AppHost.exec(app, "ZebraPlugin", "printText", "[[" + item + "]]")).getString("state"));
        // The expected output is SETBOLD 1 for EMPHASIZED, then the text in two TEXT lines,
        // "Cliente 004" at y 20.0 and "2 Abarrotes" at y 40.0, then PRINT; the assertion message
        // is the whole received text, shown on failure.
        assertTrue(BluetoothConnection.received(MAC), BluetoothConnection.received(MAC).contains(
                "SETBOLD 1\r\nTEXT 7 0 10 20.0 Cliente 004\r\nTEXT 7 0 10 40.0 2 Abarrotes\r\nPRINT\r\n"));
        assertEquals("CONNECTED", json(AppHost.exec(app, "ZebraPlugin", "getStatus", "[]")).getString("state"));
        // printText with no item array is answered with a JSON object whose code is 0xF0, not with
        // an exception.
        assertEquals(0xF0, json(AppHost.exec(app, "ZebraPlugin", "printText", "[]")).getInt("code"));
        assertEquals("NOT_CONNECTED", json(AppHost.exec(app, "ZebraPlugin", "disconnect", "[]")).getString("state"));
        // A connect to an address that is not bonded is answered NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", json(AppHost.exec(app, "ZebraPlugin", "connect", "[\"00:00:00:00:00:01\"]")).getString("state"));
        // An unknown action comes back as INVALID_ACTION; getStatus on a PluginResult gives the
        // ordinal of its status, hence the comparison with ordinal().
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), AppHost.exec(app, "ZebraPlugin", "print", "[]").getStatus());
    }

    @Test
    public void bixolonPrintsOnItsPrinter() throws Exception {
        // Before any connect, disconnect is answered once, after execute returns rather than
        // within it, with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", json(await(call(app, "BixolonPlugin", "disconnect", "[]"), 1).get(0)).getString("state"));
        JSONObject found = json(AppHost.exec(app, "BixolonPlugin", "findPrinter", "[]")).getJSONArray("printers").getJSONObject(0);
        // Unlike Zebra, the model carries the BIXOLON prefix before the device name.
        assertEquals(MAC + " BIXOLON RP4", found.getString("bluetoothAddress") + " " + found.getString("model"));
        // connect sends three results into events, with CONNECTING first and the device name in
        // the third; the list stays open and receives a fourth, NOT_CONNECTED, after the
        // disconnect below.
        List<PluginResult> events = await(call(app, "BixolonPlugin", "connect", "[\"" + MAC + "\"]"), 3);
        assertEquals("CONNECTING", json(events.get(0)).getString("state"));
        assertEquals("RP4", json(events.get(2)).getString("deviceName"));
        String item = "{\"text\":\"Total: 118.50\",\"alignment\":\"RIGHT\",\"attribute\":\"EMPHASIZED\",\"size\":\"HORIZONTAL2\",\"lineFeed\":2}";
        // printText here takes the item object itself, not an array of items as Zebra and TSC do,
        // and it is answered at once with the message shown.
        assertEquals("Impresión completada", json(AppHost.exec(app, "BixolonPlugin", "printText", "[" + item + "]")).getString("message"));
        // Only the text and one newline per lineFeed are recorded; alignment, attribute and size
        // leave no trace in the received text.
        assertEquals("Total: 118.50\n\n", BixolonPrinter.received(MAC));
        // Two prints sent before either is answered: both completions reach the handler.
        call(app, "BixolonPlugin", "printText", "[" + item + "]");
        await(call(app, "BixolonPlugin", "printText", "[" + item + "]"), 1);
        assertEquals("NORMAL", json(AppHost.exec(app, "BixolonPlugin", "getStatus", "[]")).getString("status"));
        // Disconnect sends nothing on its own callback; its NOT_CONNECTED goes to the connect
        // call's list, which brings events to four.
        assertEquals(0, call(app, "BixolonPlugin", "disconnect", "[]").size());
        assertEquals("NOT_CONNECTED", json(await(events, 4).get(3)).getString("state"));
        // The printer's status reply, as the SDK hands it to the plugin: an error with the cover open.
        Field handler = BixolonPlugin.class.getDeclaredField("mHandler");
        // mHandler is private, so reflection is used to reach it and post the status reply
        // straight to the plugin's handler.
        handler.setAccessible(true);
        // getStatus is called first so that a request is waiting when the message arrives; arg2
        // carries 64 | 4, that is 68, and the answer reads COVER_OPEN.
        List<PluginResult> status = call(app, "BixolonPlugin", "getStatus", "[]");
        ((Handler) handler.get(AppHost.webView(app).getPluginManager().getPlugin("BixolonPlugin")))
                .obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_STATUS, 64 | 4).sendToTarget();
        assertEquals("COVER_OPEN", json(await(status, 1).get(0)).getString("status"));
        // connect without an address throws JSONException out of execute instead of sending an
        // answer.
        assertThrows(JSONException.class, () -> call(app, "BixolonPlugin", "connect", "[]"));
        // A connect to an address that is not bonded sends two results, and the second is
        // NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", json(await(call(app, "BixolonPlugin", "connect", "[\"00:00:00:00:00:01\"]"), 2).get(1)).getString("state"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), AppHost.exec(app, "BixolonPlugin", "print", "[]").getStatus());
    }

    @Test
    public void tscWaitsOnThePrinterStatus() throws Exception {
        // connect takes the address and a second argument, 10, and answers once with CONNECTED;
        // the same list later receives NOT_CONNECTED after disconnect.
        List<PluginResult> events = await(call(app, "TSCPlugin", "connect", "[\"" + MAC + "\", 10]"), 1);
        assertEquals("CONNECTED", json(events.get(0)).getString("state"));
        // long70 is 69 characters long, more than one printed line holds, so it is split in the
        // expected output below.
        String long70 = "Crema acida 1L x 12 piezas, lote 2291, caducidad 30/06, almacen norte";
        // printText is answered synchronously with success true.
        PluginResult printed = AppHost.exec(app, "TSCPlugin", "printText", "[[{\"text\":\"Pedido 42\",\"attribute\":\"\"},{\"text\":\"" + long70 + "\",\"attribute\":\"EMPHASIZED\"}]]");
        assertTrue(json(printed).getBoolean("success"));
        assertEquals("Ready", json(AppHost.exec(app, "TSCPlugin", "getStatus", "[]")).getString("status"));
        assertTrue(TSCActivity.received(MAC), TSCActivity.received(MAC).contains("SIZE 70 mm, 12 mm\r\n"));
        // Each item is one TEXT line at x 73, with y rising by 25 per line. long70 is cut into
        // 29-character slices, 0 to 29, 29 to 58 and the last 11 characters, placed at y 25, 50
        // and 75, and all of them come before PRINT 1,1. The emphasized item uses the same TEXT
        // parameters as the plain one.
        assertTrue(TSCActivity.received(MAC).contains("TEXT 73,0,\"2\",0,1,1,\"Pedido 42\"\r\nTEXT 73,25,\"2\",0,1,1,\"" + long70.substring(0, 29)
                + "\"\r\nTEXT 73,50,\"2\",0,1,1,\"" + long70.substring(29, 58) + "\"\r\nTEXT 73,75,\"2\",0,1,1,\"" + long70.substring(58) + "\"\r\nPRINT 1,1\r\n"));
        // A disconnect while a print waits on the printer: the print is answered once, and its
        // thread ends without an exception.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The default uncaught-exception handler is swapped for one that records errors from the
        // plugin's threads; it is put back before the assertions, so a failing assertion leaves
        // the app's handler in place.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        List<PluginResult> cut = call(app, "TSCPlugin", "printText", "[[{\"text\":\"Pedido 43\",\"attribute\":\"\"}]]");
        // Waits up to about five seconds until the recorded text ends with the second order's TEXT
        // and PRINT, so that the disconnect comes while that print waits on the printer.
        for (int i = 0; i < 5000 && !TSCActivity.received(MAC).endsWith("\"Pedido 43\"\r\nPRINT 1,1\r\n"); i++) Thread.sleep(1);
        // As with Bixolon, disconnect itself sends nothing; its NOT_CONNECTED goes to the connect
        // call's list.
        assertEquals(0, call(app, "TSCPlugin", "disconnect", "[]").size());
        assertEquals("NOT_CONNECTED", json(await(events, 2).get(1)).getString("state"));
        await(cut, 1);
        // The extra 200 ms lets the print thread run to its end, so a late exception or a second
        // answer would show up in uncaught or in cut.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        assertEquals(Collections.emptyList(), uncaught);
        assertEquals(1, cut.size());
        // With no printer connected, getStatus answers with an empty status.
        assertEquals("", json(AppHost.exec(app, "TSCPlugin", "getStatus", "[]")).getString("status"));
        // connect without its second argument throws JSONException.
        assertThrows(JSONException.class, () -> call(app, "TSCPlugin", "connect", "[\"" + MAC + "\"]"));
        // A printer that does not answer keeps connect waiting five seconds, off the calling thread.
        long start = System.currentTimeMillis();
        // The call returns within a second even though no answer has come yet; the loop below then
        // waits up to about ten seconds for NOT_CONNECTED.
        List<PluginResult> refused = call(app, "TSCPlugin", "connect", "[\"00:00:00:00:00:01\", 10]");
        assertTrue(System.currentTimeMillis() - start < 1000);
        for (int i = 0; i < 1000 && refused.isEmpty(); i++) Thread.sleep(10);
        assertEquals("NOT_CONNECTED", json(refused.get(0)).getString("state"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), AppHost.exec(app, "TSCPlugin", "print", "[]").getStatus());
    }
}
