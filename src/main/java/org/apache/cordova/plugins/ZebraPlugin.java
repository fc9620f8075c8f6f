/*
 * Bridges Cordova JavaScript calls to a Bluetooth label printer through the Zebra SDK, covering
 * discovery, connect, disconnect, status queries and printing rows of text as a CPCL job. execute
 * stores each request's CallbackContext in a field for that action, then does the work either
 * inline or on Cordova's thread pool. A matching respond method later answers that stored callback
 * once and clears it. All actions share one connection and a printer object built from it on
 * demand. Errors are delivered through success() with an error-typed payload, not through error
 * callbacks.
 */
package org.apache.cordova.plugins;

import android.util.Log;
import android.widget.Toast;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZebraPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "ZEBRA_PLUGIN";

    //Constants
    private static final String CONNECTED = "CONNECTED";
    private static final String CONNECTING = "CONNECTING";
    private static final String NOT_CONNECTED = "NOT_CONNECTED";

    static final int MESSAGE_END_WORK = 0x7FFFFFFC;
    static final int MESSAGE_START_WORK = 0x7FFFFFFD;

    static final String ACTION_COMPLETE_PROCESS_BITMAP = "com.bixolon.anction.COMPLETE_PROCESS_BITMAP";
    static final String ACTION_GET_DEFINEED_NV_IMAGE_KEY_CODES = "com.bixolon.anction.GET_DEFINED_NV_IMAGE_KEY_CODES";
    static final String EXTRA_NAME_NV_KEY_CODES = "NvKeyCodes";

    //Atributos de respuestas a la impresora
    private CallbackContext callBackFindPrinter = null;
    private CallbackContext callBackConnect=null;
    private CallbackContext callBackDisconnect=null;
    private CallbackContext printTextCallBack =null;
    private CallbackContext getStatusCallBack =null;


    /**
     * Filled by discoverHandler.foundPrinter and replaced with a new list by findPrinter before
     * each search.
     */
    private ArrayList<DiscoveredPrinter> discoveredPrinters = null;
    private String mConnectedDeviceName = null;
    /**
     * Set by connect and not cleared by disconnect, so printText can reconnect to the last
     * requested address.
     */
    private String mConnectedDeviceBluetoothAddress = null;
    private boolean mIsConnected = false;
    private Connection printConnectionObj =null;

    private ZebraPrinter mZebraPrinter;


    private void setFindPrinterCallBack(CallbackContext pCallbackContext) {
        this.callBackFindPrinter = pCallbackContext;
    }
    private void setConnectCallBack(CallbackContext pCallbackContext) {
        this.callBackConnect = pCallbackContext;
    }

    private void setDisconnectCallBack(CallbackContext pCallbackContext) {
        this.callBackDisconnect = pCallbackContext;
    }

    private void setPrintTextCallBack(CallbackContext pCallbackContext) {
        this.printTextCallBack = pCallbackContext;
    }

    private void setGetStatusCallBack(CallbackContext pCallbackContext) {
        this.getStatusCallBack = pCallbackContext;
    }

    /**
     * Builds the CPCL printer object on first use over the current connection. Returns null when
     * there is no connection or when the factory throws. disconnect clears it, so the next call
     * builds it for the new connection.
     */
    private ZebraPrinter getmZebraPrinter(){
        if(mZebraPrinter == null && printConnectionObj != null)
        try {
            mZebraPrinter = ZebraPrinterFactory.getInstance(PrinterLanguage.getLanguage("cpcl"), printConnectionObj);
        }catch(Exception e){
            e.printStackTrace();
        }
        return mZebraPrinter;
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "Executing Zebra Plugin");
        Log.d(LOG_TAG, "action: " + action);
        if ("findPrinter".equals(action)) {
            setFindPrinterCallBack(callbackContext);
            findPrinter();
            return true;
        } else if ("connect".equals(action)) {
            setConnectCallBack(callbackContext);
            final ZebraPlugin me = this;
            // The MAC argument is read inside the task, so a missing argument throws there and is
            // answered NOT_CONNECTED.
            cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                    try {
                        me.connect(args.getString(0));
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.d(LOG_TAG, e.getMessage());
                        me.respondConnect(NOT_CONNECTED);
                    }
                }
            });
            return true;
        } else if ("disconnect".equals(action)) {
            setDisconnectCallBack(callbackContext);
            final ZebraPlugin me = this;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "Se solicita disconnect 1");
                    try {
                        // Passing true makes disconnect answer the stored disconnect callback with
                        // the resulting state.
                        me.disconnect(true);
                    }catch(Exception e){
                        e.printStackTrace();
                        me.respondDisconnect(NOT_CONNECTED);
                    }
                }
            });
            return true;
        } else if ("printText".equals(action)) {
            setPrintTextCallBack(callbackContext);
            final ZebraPlugin me = this;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // The first argument must be an array of row objects with text,
                        // textLength, alignment, attribute, size and lineFeed; a missing key fails
                        // inside printText with code 0x00F6.
                        JSONArray items = args.getJSONArray(0);
                        me.printText(items);
                    }catch(Exception e){
                        e.printStackTrace();
                        me.respondFailurePrintText(0x00F0, e.getMessage());
                    }
                }
            });
            return true;
        } else if ("getStatus".equals(action)) {
            setGetStatusCallBack(callbackContext);
            getStatus();
            return true;
        } else {
            Log.d(LOG_TAG, "Invalid action");
            return false;
        }
    }

    //Common methods
    private final DiscoveryHandler discoverHandler = new DiscoveryHandler(){

        @Override
        public void discoveryError(String message) {
            Toast.makeText(cordova.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
            respondFailureFindPrinter(0x00F9, message);
        }

        @Override
        public void discoveryFinished() {
            JSONArray printers = new JSONArray();
            // An empty search is answered as an ERROR payload with code 0xEF, not as an empty
            // list.
            if(discoveredPrinters.size() == 0){
                respondFailureFindPrinter(0xEF, "No se encontraron impresoras");
            }else{
                for (Iterator<DiscoveredPrinter> iterator = discoveredPrinters.iterator(); iterator.hasNext(); ) {
                    JSONObject printer = new JSONObject();
                    DiscoveredPrinter discPrinter = iterator.next();
                    try {
                        String modelName = discPrinter.address;
                        try {
                            // Each found printer is opened briefly, one after another, to read its
                            // friendly name; if opening fails, the address stays as the model
                            // value.
                            BluetoothConnection connectionObj = new BluetoothConnection(discPrinter.address);
                            connectionObj.open();
                            modelName = connectionObj.getFriendlyName();
                            connectionObj.close();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }

                        printer.put("name", "ZEBRA");
                        printer.put("bluetoothAddress", discPrinter.address);
                        try {
                            printer.put("model", modelName);
                        } catch (Exception e) {
                            printer.put("model", "ZEBRA-MODEL");
                        }
                    }catch(JSONException e){
                        // On a JSON failure the object is still added to the list, possibly only
                        // partly filled.
                        e.printStackTrace();
                    }
                    printers.put(printer);
                }
                respondSuccessFindPrinter(printers);
            }
        }

        @Override
        public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
            discoveredPrinters.add(discoveredPrinter);
        }
    };

    /**
     * Drops any open connection without answering the disconnect callback and starts a fresh list.
     * The reply comes later through discoverHandler, or at once if starting the search throws
     * (code 0x00EE).
     */
    private void findPrinter() {
        try {
            this.disconnect(false);
            this.discoveredPrinters = new ArrayList<>();
            BluetoothDiscoverer.findPrinters(cordova.getActivity().getApplicationContext(), this.discoverHandler);
        }catch (Exception e){
            e.printStackTrace();
            respondFailureFindPrinter(0x00EE, e.getMessage());
        }
    }

    /**
     * The address is stored before opening, so printText can retry it even when this open fails.
     * Every path answers the connect callback with CONNECTED or NOT_CONNECTED. connect, disconnect
     * and printText run one at a time, so none of them finds the connection swapped midway.
     */
    private synchronized void connect(String pMac) {
        try {
            this.disconnect(false);
            this.mConnectedDeviceBluetoothAddress = pMac;
            this.printConnectionObj = new BluetoothConnection(pMac);
            // The friendly name is read before open() is called.
            this.mConnectedDeviceName = ((BluetoothConnection) printConnectionObj).getFriendlyName();

            Log.d(LOG_TAG, "ANTES DE SOLICITAR CONEXION");
            try{
                printConnectionObj.open();
                // The reply reflects the connection's isConnected() after open, not a printer
                // status query.
                respondConnect(this.getZebraStatus());
            }catch(Exception e){
                e.printStackTrace();
                respondConnect(NOT_CONNECTED);
            }
            Log.d(LOG_TAG, "DESPUES DE SOLICITAR CONEXION");
        }catch(Exception e){
            // Reached when the disconnect or the construction throws, so the connect callback
            // still gets NOT_CONNECTED.
            e.printStackTrace();
            respondConnect(NOT_CONNECTED);
        }
    }

    /**
     * Closes the connection only if it is open. The connection and printer object are then
     * cleared, so getZebraStatus reports NOT_CONNECTED. If close() throws, the exception
     * propagates before the fields are cleared.
     */
    private synchronized void disconnect(boolean sendResponse) throws Exception{
        Log.d(LOG_TAG, "disconect solicitada");
        if (printConnectionObj != null && printConnectionObj.isConnected()) {
            printConnectionObj.close();
        }
        printConnectionObj = null;
        mZebraPrinter = null;
        if(sendResponse) {
            respondDisconnect(this.getZebraStatus());
        }
    }

    private void getStatus(){
        Log.d(LOG_TAG, "llama a getStatus");
        respondGetStatus(this.getZebraStatus());
    }

    /**
     * Derived only from the connection's isConnected(); the printer itself is not queried.
     */
    private String getZebraStatus(){
        Log.d(LOG_TAG, "llama a getZebraStatus");
        if(printConnectionObj != null && printConnectionObj.isConnected()){
            Log.d(LOG_TAG, "RESPONDE CONNECTED ");
            return CONNECTED;
        }else{
            Log.d(LOG_TAG, "RESPONDE NOT_CONNECTED ");
            return NOT_CONNECTED;
        }
    }

    /**
     * Reconnects to the last address when no printer object exists. That connect answers only a
     * pending connect callback, which is usually null. If reconnecting fails, getmZebraPrinter
     * stays null, and the resulting NullPointerException is answered with code 0x00F6.
     */
    private synchronized void printText(JSONArray items){
        try {

            if(this.getmZebraPrinter() == null){
                this.connect(this.mConnectedDeviceBluetoothAddress);
            }

            // The status flags are checked in order: ready, head open, paused, paper out, then
            // anything else.
            PrinterStatus printerStatus = this.getmZebraPrinter().getCurrentStatus();
            if (printerStatus.isReadyToPrint) {
                try{
                    Log.d(LOG_TAG, "Ready to print");

                    //Agrego largos masivos
                    String cpclRows = "! 0 200 200 ";
                    JSONArray mergedItems = new JSONArray();
                    // Splits over-long text into extra rows cut at textLength - 1 characters.
                    // Example: textLength 10 and 25 characters give cutter 9, so the pieces are 9,
                    // 9 and a 7-character tail. Each split piece copies alignment, attribute and
                    // size and gets lineFeed 0.
                    for (int i = 0; i < items.length(); i++){
                        JSONObject item = items.getJSONObject(i);
                        String textBack = (String) item.get("text");
                        int textLength = item.getInt("textLength");
                        int cutter = textLength -1;
                        while(textBack.length() > item.getInt("textLength")){
                            String textFront = textBack.substring(0, cutter);
                            textBack = textBack.substring(cutter, textBack.length());
                            JSONObject itemAux = new JSONObject();
                            itemAux.put("text", textFront);
                            itemAux.put("alignment", item.get("alignment"));
                            itemAux.put("attribute", item.get("attribute"));
                            itemAux.put("size", item.get("size"));
                            itemAux.put("lineFeed", 0);
                            mergedItems.put(itemAux);
                        }
                        // The tail replaces the item's text only when a split happened. The
                        // original item, with its own lineFeed, is added after its pieces.
                        if(!textBack.equals(item.get("text"))){
                            item.put("text", textBack);
                        }
                        mergedItems.put(item);
                        // A lineFeed of n adds n - 1 blank rows, so 0 or 1 adds none.
                        for (int j = 1; j < item.getInt("lineFeed"); j++){
                            JSONObject itemAux = new JSONObject();
                            itemAux.put("text", "");
                            itemAux.put("alignment", item.get("alignment"));
                            itemAux.put("attribute", item.get("attribute"));
                            itemAux.put("size", item.get("size"));
                            itemAux.put("lineFeed", 0);
                            mergedItems.put(itemAux);
                        }
                    }

                    //Iniciando el modelo de impresora CPCL
                    double printLength = 100 + (mergedItems.length() * 20.0);
                    cpclRows += printLength + " 1\r\n";
                    cpclRows += "IN-DOTS\r\n";
                    cpclRows += "ENCODING ASCII\r\n";
                    cpclRows += "SETBOLD 0\r\n";
                    // Starting at LEFT means a leading left-aligned row emits no command, and
                    // starting at "" matches the SETBOLD 0 already in the header. The alignment
                    // string is written verbatim as a CPCL command line.
                    String lastAlignment = "LEFT";
                    String lastAttribute = "";
                    for (int i = 0; i < mergedItems.length(); i++) {
                        JSONObject item = mergedItems.getJSONObject(i);
                        String text = (String) item.get("text");
                        String alignment = (String) item.get("alignment");
                        String attribute = (String) item.get("attribute");
                        if(!alignment.equals(lastAlignment)){
                            cpclRows += alignment +"\r\n";
                            lastAlignment = alignment;
                        }
                        if(!attribute.equals(lastAttribute)){
                            // Attributes other than "" and EMPHASIZED emit nothing, leaving bold
                            // unchanged, but they still become lastAttribute.
                            switch (attribute) {
                                case "":
                                    cpclRows += "SETBOLD 0\r\n";
                                    break;
                                case "EMPHASIZED":
                                    cpclRows += "SETBOLD 1\r\n";
                                    break;
                            }
                            lastAttribute = attribute;
                        }
                        // Every row uses font 7, size 0 at x = 10 and y = (i + 1) * 20, so row 0
                        // sits at 20.0 and row 4 at 100.0. The text is inserted as given, with no
                        // escaping.
                        cpclRows += "TEXT 7 0 10 ";
                        cpclRows += ((i+1)*20.0);
                        cpclRows += " " + text + "\r\n";
                    }
                    cpclRows += "PRINT\r\n";
                    // getBytes() uses the platform default charset even though the job declares
                    // ASCII encoding.
                    printConnectionObj.write(cpclRows.getBytes());
                    // Waits one second after writing before answering success; an interruption is
                    // answered with code 0x00F8.
                    Thread.sleep(1000);
                    Log.d(LOG_TAG, "Sending Data");
                    this.respondSuccessPrintText();
                }catch(InterruptedException ie){
                    Log.d(LOG_TAG, "ERROR: " + ie.getMessage());
                    ie.printStackTrace();
                    this.respondFailurePrintText(0x00F8, ie.getMessage());
                }
            } else if (printerStatus.isHeadOpen) {
                Log.d(LOG_TAG, "Printer Head Open");
                this.respondFailurePrintText(0x00F1, "Tapa impresora abierta");
            } else if (printerStatus.isPaused) {
                Log.d(LOG_TAG, "Printer is Paused");
                this.respondFailurePrintText(0x00F2, "Impresora pausada");
            } else if (printerStatus.isPaperOut) {
                Log.d(LOG_TAG, "Printer Media Out");
                this.respondFailurePrintText(0x00F3, "Printer Media Out");
            } else{
                Log.d(LOG_TAG, "Estado inesperado");
                this.respondFailurePrintText(0x00F4, "Estado de impresora inesperado");
            }
        } catch (ConnectionException e) {
            e.printStackTrace();
            this.respondFailurePrintText(0x00F5, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            this.respondFailurePrintText(0x00F6, e.getMessage());
        }
    }

    //FINAL Funciones principales

    private final void respondSuccessPrintText(){
        Log.d(LOG_TAG, "respondSuccessPrintText");
        JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("type", "STATE");
            response.put("state", "PRINTED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.printTextCallBack != null){
            this.printTextCallBack.success(response);
        }
        this.printTextCallBack= null;
    }

    /**
     * Failures also go through success() with success false, so the JavaScript side must inspect
     * the payload to tell them apart.
     */
    private void respondFailurePrintText(int code, String message){
        JSONObject response = new JSONObject();
        try {
            response.put("success", false);
            response.put("type", "PRINTING-ERROR");
            response.put("code", code);
            response.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.printTextCallBack != null){
            this.printTextCallBack.success(response);
        }
        this.printTextCallBack= null;
    }

    /**
     * The state is CONNECTED or NOT_CONNECTED, as computed by getZebraStatus.
     */
    private final void respondGetStatus(String pState){
        Log.d(LOG_TAG, "respondGetStatus: ");
        JSONObject response = new JSONObject();
        try {
            response.put("type", "STATE");
            response.put("state", pState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.getStatusCallBack != null){
            this.getStatusCallBack.success(response);
        }
        this.getStatusCallBack=null;
    }

    /**
     * Called from connect and from the connect task's catch, always with one of the two state
     * strings.
     */
    private final void respondConnect(String pState){
        Log.d(LOG_TAG, "respondConnect: " + pState);
        JSONObject response = new JSONObject();
        try {
            response.put("type", "STATE");
            response.put("state", pState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.callBackConnect != null){
            this.callBackConnect.success(response);
        }
        this.callBackConnect=null;
    }

    /**
     * Receives the state after disconnect, or NOT_CONNECTED when disconnect threw.
     */
    private final void respondDisconnect(String pState){
        Log.d(LOG_TAG, "respondDisconnect: " + pState);
        JSONObject response = new JSONObject();
        try {
            response.put("type", "STATE");
            response.put("state", pState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.callBackDisconnect != null){
            this.callBackDisconnect.success(response);
        }
        this.callBackDisconnect=null;
    }

    /**
     * Success and failure share the findPrinter callback; the type field, PRINTER-LIST or ERROR,
     * tells them apart.
     */
    private final void respondSuccessFindPrinter(JSONArray printers){
        Log.d(LOG_TAG, "respondSuccessFindPrinter: ");
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("type", "PRINTER-LIST");
            responseObject.put("printers", printers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.callBackFindPrinter != null){
            this.callBackFindPrinter.success(responseObject);
        }
        this.callBackFindPrinter = null;
    }

    /**
     * Receives 0xEF for an empty search, 0x00EE when starting the search throws, and 0x00F9 for
     * discovery errors.
     */
    private final void respondFailureFindPrinter(int pCode, String pError){
        Log.d(LOG_TAG, "respondFailureFindPrinter: ");
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("type", "ERROR");
            responseObject.put("code", pCode);
            responseObject.put("message", pError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(this.callBackFindPrinter != null){
            this.callBackFindPrinter.success(responseObject);
        }
        this.callBackFindPrinter = null;
    }

}
