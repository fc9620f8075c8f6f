/*
 * Opens a signature capture activity and reports its outcome back to JavaScript. execute keeps the
 * caller's callback, then takeSignature launches SignaturepadActivity with request code 1. When
 * that activity finishes, onActivityResult turns its result code into one success message (the
 * signature response string, "CANCELED" or "ERROR") and releases the kept callback.
 */
package org.apache.cordova.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.eltevan.SignaturepadActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Signaturepad extends CordovaPlugin {

	private static final String LOG_TAG = "Signaturepad";
    /**
     * Held from execute until onActivityResult sends the single final result. A second
     * takeSignature before then replaces it, and the earlier caller gets no result.
     */
    private CallbackContext mCallBackContext;
    private Intent signaturePadActivity;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        Log.d(LOG_TAG, "Executing Signaturepad plugin");

        if ("takeSignature".equals(action)) {
            keepCallBackContext(callbackContext);
            // The callback is stored before the launch, so onActivityResult can always reach the
            // current caller's callback.
            cordova.getThreadPool().execute(() -> takeSignature());
            return true;
        } else {

            Log.d(LOG_TAG, "Invalid action");
            return false;
        }
    }

    /**
     * Enter inmediattly to signature pad activity.
     */
    public void takeSignature () {

        Log.d(LOG_TAG, "takeSignature");

        signaturePadActivity = new Intent(cordova.getActivity().getApplicationContext(), SignaturepadActivity.class);
        signaturePadActivity.putExtra("test", "hey");

        // onActivityResult does not check requestCode, so any result delivered to this plugin is
        // treated as the signature outcome.
        cordova.startActivityForResult(this, signaturePadActivity, 1);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "llamoooo resultCode: " + resultCode);

        // keepCallback is false, so every outcome releases the callback. "CANCELED" and "ERROR"
        // also arrive through success, not error.
        Boolean keepCallback = false;

        if (resultCode == Activity.RESULT_OK) {
            try {
                // Null data or missing extras throw here and are answered with "ERROR". A missing
                // signatureResponse extra is sent as null.
                String result = data.getExtras().getString("signatureResponse");
                respondToJavascript(result, keepCallback);
            } catch (Exception e) {
                e.printStackTrace();
                respondToJavascript("ERROR", keepCallback);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(LOG_TAG, "candeled");
            respondToJavascript("CANCELED", keepCallback);
        } else {
            Log.d(LOG_TAG, "no completado");
            respondToJavascript("ERROR", keepCallback);
        }
    }

    private void keepCallBackContext (CallbackContext callbackContext) {

        mCallBackContext = callbackContext;
    }

    /**
     * Sends a success response, keeping the callback alive or releasing it.
     *
     * @param message response sent to javascript
     * @param keepCallback whether the callback stays open for further responses
     */
    private void respondToJavascript (String message, Boolean keepCallback) {

        Log.d(LOG_TAG, "respondToJavascript: " + message);

        if (keepCallback) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
            pluginResult.setKeepCallback(true);
            mCallBackContext.sendPluginResult(pluginResult);
        }
        else {
            mCallBackContext.success(message);
            mCallBackContext = null;
        }
    }

}
