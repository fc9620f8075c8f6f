/*
 * Drives a label printer from JavaScript. execute maps the connect, disconnect, printText and
 * getStatus actions onto one lazily created TSCActivity. The first three run on Cordova's thread
 * pool because they block in busy-wait loops that poll the printer's status string. Results go
 * back through stored callbacks, not through execute's return value. The connect callback stays
 * open and receives each STATE event from setState until a NOT_CONNECTED event completes it, while
 * a print callback is answered once, either by printTextFinished or as a cancellation by
 * setState(NOT_CONNECTED).
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.example.tscdll.TSCActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************** ====================== PRINTER ======================================*/
public class TSCPlugin extends CordovaPlugin {
    private final static String LOG_TAG = "TSC PLUGIN";

    /**
     * Connection callback: setState sends STATE events through it, keeping it open until a
     * NOT_CONNECTED event completes it and sets it to null. disconnect stores its own callback
     * only when this is null, so while a connection callback is open the disconnect outcome
     * arrives there instead.
     */
    private CallbackContext callBack = null;
    /**
     * Pending print callback, replaced by each printText call and answered at most once: with
     * success by printTextFinished, or with code 145 by setState(NOT_CONNECTED).
     */
    private CallbackContext printTextCallBack = null;
    private CallbackContext getStatusCallBack = null;

    /**
     * Both are sent with CONNECTED events and set to null by setState(NOT_CONNECTED); connect sets
     * the name to an empty string, so CONNECTED events carry an empty deviceName.
     */
    private String mConnectedDeviceName = null;
    private String mConnectedDeviceBluetoothAddress = null;

    /**
     * setState compares its argument with these using ==, so callers must pass these constants
     * themselves; an equal string built elsewhere matches neither branch and is sent as an
     * open-callback event.
     */
    private static final String CONNECTED = "CONNECTED";
    private static final String NOT_CONNECTED = "NOT_CONNECTED";

    /**
     * Longest wait, in seconds, while the printer reports "Printing Batch" after a label is sent.
     * Every connect call replaces it
     * with its second argument.
     */
    private int timeoutSegs = 40;

    private synchronized void setCallBack(CallbackContext callbackContext) {
        this.callBack = callbackContext;
    }

    private synchronized void setPrintTextCallBack(CallbackContext callbackContext) {
        this.printTextCallBack = callbackContext;
    }

    private void setGetStatusCallBack(CallbackContext callbackContext) {
        this.getStatusCallBack = callbackContext;
    }

    /**
     * Shared by every action, so the port opened by connect is the one later printed to, polled
     * and closed.
     */
    TSCActivity mTscPrinter = null;

    private TSCActivity getTSCPrinter() {

        if (mTscPrinter == null) {
            mTscPrinter = new TSCActivity();
            return mTscPrinter;
        } else {
            return mTscPrinter;
        }

    }

    /**
     * Returns true at once for the four known actions, whose outcomes arrive later through the
     * stored callbacks; returning false for any other action lets Cordova report it as invalid.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "Executing TSCplugin");
        Log.d(LOG_TAG, "action: " + action);

        if ("connect".equals(action)) {
            setCallBack(callbackContext);

            // Argument 0 is the printer address and argument 1 the print timeout in seconds; if
            // either is missing or can't be converted, JSONException leaves execute before any
            // work is queued, with the callback already stored.
            this.timeoutSegs = args.getInt(1);
            this.mConnectedDeviceBluetoothAddress = args.getString(0);
            this.mConnectedDeviceName = "";

            Log.d(LOG_TAG, "timeoutSegs: " + this.timeoutSegs);

            final TSCPlugin me = this;
            // connect, including the wait of up to five seconds inside getState, runs on the thread
            // pool.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        me.connect(args.getString(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, e.getMessage());
                        // Any failure is reported as NOT_CONNECTED, which completes the connect
                        // callback and cancels a pending print.
                        me.setState(NOT_CONNECTED);
                    }
                }
            });
            return (true);
        }

        if ("disconnect".equals(action)) {

            if (callBack == null) {
                setCallBack(callbackContext);
            }

            final TSCPlugin me = this;
            cordova.getThreadPool().execute(new Runnable() {

                public void run() {
                    Log.d(LOG_TAG, "Se solicita disconnect 1");

                    try {
                        me.disconnect();
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "La desconexion se paletio");
                        e.printStackTrace();
                        me.setState(NOT_CONNECTED);
                    }
                }
            });

            return (true);
        }

        if ("printText".equals(action)) {
            setPrintTextCallBack(callbackContext);

            final TSCPlugin me = this;

            // A print can wait up to five seconds plus timeoutSegs seconds, so it runs on the
            // thread pool.
            cordova.getThreadPool().execute(new Runnable() {

                public void run() {
                    try {
                        // Argument 0 is an array of objects; each needs a string "text" and an
                        // "attribute" key, since printText reads both with get, which throws when
                        // a key is absent.
                        me.printText(args.getJSONArray(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return (true);
        }

        if ("getStatus".equals(action)) {
            setGetStatusCallBack(callbackContext);

            // Runs on the calling thread and reads the status once, without waiting.
            getStatus();

            return (true);
        }

        Log.d(LOG_TAG, "Invalid action");
        return (false);
    }

    /**
     * Stores the address and opens the port; getState's result becomes the STATE event, and an
     * exception from it is reported as NOT_CONNECTED.
     */
    private void connect(String macAddress) {
        this.mConnectedDeviceBluetoothAddress = macAddress;
        Log.d(LOG_TAG, "ANTES DE SOLICITAR CONEXION");
        getTSCPrinter().openport(macAddress);
        Log.d(LOG_TAG, "DESPUES DE SOLICITAR CONEXION");
        try {
            setState(getState());
        } catch (Exception e) {
            e.printStackTrace();
            setState(NOT_CONNECTED);
        }
    }

    private void disconnect() throws Exception {
        // Waits up to five seconds while the status is still empty before closing the port, then
        // reports NOT_CONNECTED, which completes the connection callback and cancels any pending
        // print with code 145.
        waitWhileStatus("", 5000);
        Log.d(LOG_TAG, "disconect solicitada");
        getTSCPrinter().closeport();
        setState(NOT_CONNECTED);
    }

    private String getState() throws Exception {
        waitWhileStatus("", 5000);
        Log.d(LOG_TAG, "FINAL STATUS en getState: " + this.getTSCStatus());
        // Waits up to five seconds for the printer to answer; only "Ready" gives CONNECTED.
        if (this.getTSCStatus().equals("Ready")) {
            return CONNECTED;
        } else {
            return NOT_CONNECTED;
        }
    }

    private void getStatus() {
        Log.d(LOG_TAG, "llama a getStatus");
        this.respondGetStatus(this.getTSCStatus());
    }

    /**
     * With keepCallback the OK result leaves callBack open for more events; without it callBack is
     * completed and dropped, so a later event needs a connect or disconnect call to store a new
     * one first.
     */
    private void respondToJavascript(JSONObject obj, Boolean keepCallback) {
        Log.d(LOG_TAG, "respondToJavascript: " + obj);

        if (keepCallback) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
            pluginResult.setKeepCallback(true);
            callBack.sendPluginResult(pluginResult);
        } else {
            callBack.success(obj);
            callBack = null;
        }
    }

    /**
     * Builds {type: "STATE", state} and adds deviceName and bluetoothAddress for CONNECTED. For
     * NOT_CONNECTED it clears the device fields, fails any pending print with {success: false,
     * code: 145} and completes callBack; any other state keeps callBack open.
     */
    private final synchronized void setState(String state) {
        Log.d(LOG_TAG, "printer status: " + state);

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "STATE");
            obj.put("state", state);

            if (state == CONNECTED) {
                Log.d(LOG_TAG, "device name: " + this.mConnectedDeviceName);
                obj.put("deviceName", this.mConnectedDeviceName);

                Log.d(LOG_TAG, "mac address: " + this.mConnectedDeviceBluetoothAddress);
                obj.put("bluetoothAddress", this.mConnectedDeviceBluetoothAddress);

            } else if (state == NOT_CONNECTED) {
                this.mConnectedDeviceName = null;
                this.mConnectedDeviceBluetoothAddress = null;
                Log.d(LOG_TAG, "printTextCallBack: " + this.printTextCallBack);

                if (this.printTextCallBack != null) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("success", false);
                        data.put("code", 145);
                        data.put("message", "Impresión cancelada");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.printTextCallBack.success(data);
                    Log.d(LOG_TAG, "printTextCallBack finaliza bien: " + this.printTextCallBack);
                    this.printTextCallBack = null;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (state == NOT_CONNECTED) {
            this.respondToJavascript(obj, false);
        } else {
            this.respondToJavascript(obj, true);
        }
    }

    /**
     * Answers only while printTextCallBack is set. setState(NOT_CONNECTED) also clears it, so only
     * one of the two answers a given print.
     */
    private final synchronized void printTextFinished() {
        Log.d(LOG_TAG, "printTextFinished");
        JSONObject obj = new JSONObject();
        try {
            obj.put("success", true);
            obj.put("type", "MESSAGE");
            obj.put("message", "Impresión completada");
            obj.put("time", 2000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.printTextCallBack != null) {
            this.printTextCallBack.success(obj);
        }
        this.printTextCallBack = null;

    }

    private final void respondGetStatus(final String status) {
        Log.d(LOG_TAG, "respondGetStatus: ");
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.getStatusCallBack.success(obj);
        this.getStatusCallBack = null;
    }

    /**
     * Works in two passes over the same array: the first counts the extra rows long texts will
     * need so the label height fits, the second prints each row at x 73 and y 25 times its row
     * index; then it sends the label and waits on the printer before answering the print callback.
     */
    private void printText(JSONArray textArray) throws JSONException {
        /*******************==================PRINTING LABEL ===========================*/
        int aditionalLines = 0;
        int k = -1;
        for (int i = 0; i < textArray.length(); i++) {
            String text = (String) textArray.getJSONObject(i).get("text");

            int len = text.length();
            // The print loop splits off 29 characters while more than 30 remain, so it prints
            // ceil((len - 1) / 29) rows. For example, 70 characters gives aux 2.38 and ceil 3, so two
            // extra rows: 29, 29 and 12 characters; 60 characters gives 29, 29 and 2.
            float aux = (float) (len - 1) / 29;

            Log.d(LOG_TAG, "aux: " + aux + " len--> " + len + " Div: " + (len / 30));
            // aux is above 1 exactly when len is 31 or more, the same texts the print loop splits;
            // entries of 30 characters or fewer, empty ones included, add no rows.
            if (aux > 1) {
                Log.d(LOG_TAG, "calculo de linea: " + Math.ceil(aux));
                aditionalLines = (int) (aditionalLines + (Math.ceil(aux) - 1));
            }
        }

        // Height is the total row count times 25 divided by 8 in integer arithmetic. For example,
        // 3 entries with one of 70 characters give 3 + 2 = 5 rows and height 125 / 8 = 15.
        int height = ((textArray.length() + aditionalLines) * 25) / 8;
        getTSCPrinter().clearbuffer();
        getTSCPrinter().setup(70, height, 2, 0, 0, 0, 0);
        getTSCPrinter().clearbuffer();

        Log.d(LOG_TAG, "height: " + height);
        Log.d(LOG_TAG, "-textArray length: " + textArray.length());
        Log.d(LOG_TAG, "-aditionalLines: " + aditionalLines);
        Log.d(LOG_TAG, "-total lines: " + (textArray.length() + aditionalLines));

        // Reset so the print pass recounts extra rows as it goes; each split-off row pushes every
        // later entry one row down.
        aditionalLines = 0;
        for (int i = 0; i < textArray.length(); i++) {
            JSONObject oneLine = textArray.getJSONObject(i);
            // k is 0 for the first entry, so the first row prints at the top edge (y = 0) and the
            // last one inside the label's height.
            k++;
            int linea = k + aditionalLines;

            if ("FONT_A".equals(oneLine.get("attribute")) || "FONT_B".equals(oneLine.get("attribute")) || "FONT_C".equals(oneLine.get("attribute"))) {
            } else if ("UNDERLINE1".equals(oneLine.get("attribute")) || "UNDERLINE2".equals(oneLine.get("attribute"))) {
            } else if ("EMPHASIZED".equals(oneLine.get("attribute"))) {
            } else if ("REVERSE".equals(oneLine.get("attribute"))) {
            }

            String text = (String) oneLine.get("text");

            if (text.length() > 30) {

                // A 70-character entry with k = 1 and no earlier extra rows prints 29 characters
                // on row 1, 29 on row 2 and the last 12 on row 3, leaving aditionalLines at 2 so
                // the next entry lands on row 4.
                while (text.length() > 30) {
                    int lineaAux = k + aditionalLines;
                    Log.d(LOG_TAG, "linea: " + lineaAux);
                    Log.d(LOG_TAG, "text------->" + text.substring(0, 29));
                    getTSCPrinter().printerfont(73, 25 * (lineaAux), "2", 0, 1, 1, text.substring(0, 29));
                    text = text.substring(29, text.length());
                    aditionalLines++;
                }
                if (text.length() > 0) {
                    int lineaAux = k + aditionalLines;
                    Log.d(LOG_TAG, "linea: " + lineaAux);
                    getTSCPrinter().printerfont(73, 25 * (lineaAux), "2", 0, 1, 1, text);
                }
            } else {
                Log.d(LOG_TAG, "linea: " + linea);
                getTSCPrinter().printerfont(73, 25 * (linea), "2", 0, 1, 1, text);
            }
        }

        Log.d(LOG_TAG, "TERMINO EL BUCLE");

        getTSCPrinter().printlabel(1, 1);

        // Waits up to five seconds for the printing to start, then up to timeoutSegs seconds
        // while the printer reports "Printing Batch".
        waitWhileStatus("Ready", 5000);
        Log.d(LOG_TAG, "EN PRINT timeoutSegs: " + timeoutSegs);
        // timeoutSegs comes from the last connect call, or is 40 if none has run.
        waitWhileStatus("Printing Batch", timeoutSegs * 1000);

        Log.d(LOG_TAG, "FINAL STATUS: " + this.getTSCStatus());

        // Reached after both waits whether they ended by a status change or by timeout, so the
        // print is reported as completed either way.
        this.printTextFinished();
    }


    // Espera mientras el estado de la impresora sea flagStatus, hasta el tiempo indicado
    private void waitWhileStatus(String flagStatus, long timeoutMilliseconds) {
        // Spins without sleeping, reading the printer status on each pass, and returns once the
        // status differs from flagStatus or the time is up, keeping the calling thread busy
        // meanwhile. For example, waitWhileStatus("", 5000) returns as soon as the printer reports
        // any non-empty status.
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < timeoutMilliseconds && flagStatus.equals(getTSCStatus())) ;

    }

    private String getTSCStatus() {
        return getTSCPrinter().status();
    }

}
