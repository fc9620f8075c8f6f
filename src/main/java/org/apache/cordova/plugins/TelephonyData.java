/*
 * Answers JavaScript requests for phone and device identifiers. execute replies at once through
 * the callback, taking line number, SIM serial, operator and device ID from static RemoteSales
 * methods and manufacturer, model and serial from android.os.Build; getAll bundles all seven into
 * one JSON object. A private helper computes the Luhn check digit of a 14-digit IMEI.
 */
package org.apache.cordova.plugins;

import android.os.Build;
import android.util.Log;

import com.welvoro.remotesalestouch.RemoteSales;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyData extends CordovaPlugin {

    private static final String LOG_TAG = "TelephonyData";

    /**
     * Each of the five known actions answers success immediately on the calling thread; any other
     * returns false so Cordova reports the action as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.d(LOG_TAG, "Executing Diagnostic Plugin");

        if ("getLine1Number".equals(action)) {
            callbackContext.success(this.getLine1Number());
            return (true);
        }
        if ("getSimSerialNumber".equals(action)) {
            callbackContext.success(this.getSimSerialNumber());
            return (true);
        }
        if ("getNetworkOperator".equals(action)) {
            callbackContext.success(this.getNetworkOperator());
            return (true);
        }
        if ("getDeviceId".equals(action)) {
            callbackContext.success(this.getDeviceId());
            return (true);
        }
        if ("getAll".equals(action)) {
            callbackContext.success(this.getAll());
            return (true);
        }

        Log.d(LOG_TAG, "Invalid action");
        return (false);
    }

    public String getLine1Number() {
        return RemoteSales.getLine1Number();
    }

    public String getSimSerialNumber() {
        return RemoteSales.getSimSerialNumber();
    }

    public String getNetworkOperator() {
        return RemoteSales.getNetworkOperator();
    }

    public String getDeviceId() {
        return RemoteSales.getDeviceId_2();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceSerial() {
        // For apps targeting API 26 or later, Android sets Build.SERIAL to Build.UNKNOWN.
        return Build.SERIAL;
    }

    /**
     * A null value from a getter makes put remove that key in Android's org.json, so the key is
     * absent rather than null; a JSONException is only logged and the keys added so far are
     * returned.
     */
    private JSONObject getAll() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("line1Number", this.getLine1Number());
            obj.put("simSerialNumber", this.getSimSerialNumber());
            obj.put("networkOperator", this.getNetworkOperator());
            obj.put("deviceId", this.getDeviceId());
            obj.put("deviceManufacturer", this.getDeviceManufacturer());
            obj.put("deviceModel", this.getDeviceModel());
            obj.put("deviceSerial", this.getDeviceSerial());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * This method computes the check digit of a 14 digit IMEI
     *
     * @param imei Input 14 digits IMEI string
     * @return The check digit; throws IllegalArgumentException in case of wrong arguments
     */
    private int getImeiCheckDigit(String imei) {

        if (imei == null || imei.length() != 14) {
            throw new IllegalArgumentException("IMEI should be 14 digits");
        }

        final int len = imei.length();
        final int[] imei_int_array = new int[len];

        final char[] chars = imei.toCharArray();
        for (int i = 0; i < chars.length; i++)
            imei_int_array[i] = Character.getNumericValue(chars[i]);

        // Luhn sum: digits at even indices count as they are, digits at odd indices are doubled.
        // For 12345678901234 the even positions add 29 and the doubled odd ones add 4+8+3+7+0+4+8
        // = 34, total 63, giving check digit (10 - 3) % 10 = 7.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            if (i % 2 == 0) {
                sum += imei_int_array[i];
            } else {
                int result = imei_int_array[i] * 2;
                // A doubled digit is at most 18, so adding result % 10 and then result / 10 adds
                // its two digits, e.g. 16 adds 6 + 1.
                if (result >= 10) {
                    int rem = result % 10;
                    sum += rem;
                    result /= 10;
                }
                sum += result;
            }
        }
        // The outer % 10 turns a sum already divisible by 10 into 0 instead of 10.
        return (10 - (sum % 10)) % 10;
    }

}
