/*
 * Reverse-geocodes a latitude and longitude, given as strings, into address fields for the
 * JavaScript side and adds a device id. execute accepts only getCompleteAddress. It reads the
 * device id on the calling thread, then runs the geocoder lookup on Cordova's thread pool and
 * answers the callback from there. getCompleteAddress does not throw: every field starts as "N"
 * and keeps that value when the lookup fails before reaching it.
 */
package org.apache.cordova.plugins;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.welvoro.remotesalestouch.RemoteSales;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressData extends CordovaPlugin {
    private static final String LOG_TAG = "AddressData";
    /**
     * Refreshed from RemoteSales on each call; the background task reads it after the lookup
     * finishes.
     */
    private String deviceId = "N";

    @Override
    public boolean execute(final String action,
                           final JSONArray args,
                           final CallbackContext callbackContext) {
        Log.d(LOG_TAG,"Executing AddressData plugin");
        if ("getCompleteAddress".equals(action)) {
            deviceId = RemoteSales.getDeviceId_2();
            // The geocoder lookup blocks, so it runs off the calling thread. true is returned at
            // once and the answer arrives later through the callback.
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // args[0] and args[1] are the latitude and longitude strings. A missing
                        // argument raises JSONException, which answers the callback with an error.
                        JSONObject addressJson =
                                getCompleteAddress(args.getString(0), args.getString(1));

                        addressJson.put("deviceId",deviceId);
                        callbackContext.success(addressJson);
                    } catch (JSONException e) {
                        callbackContext.error("Error en json AddressData: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        Log.d(LOG_TAG,"Invalid action");
        return false;
    }

    public JSONObject getCompleteAddress(String lat, String lng) {
        String address = "N",
                city = "N",
                province = "N",
                country = "N",
                countryCode = "N",
                locality = "N",
                adminArea = "N",
                subAdminArea = "N",
                subLocality = "N",
                thoroughfare = "N",
                subThoroughfare = "N";
        JSONObject addressJson = new JSONObject();
        try {
            Geocoder geocoder = new Geocoder(cordova.getActivity().getApplicationContext(), Locale.getDefault());
            // A decimal comma is accepted by replacing each comma with a dot, so "40,4168" parses
            // as 40.4168. A string that still fails to parse lands in the catch below and leaves
            // every field as "N".
            double latitud = Double.parseDouble(lat.replaceAll(",", "\\."));
            double longitud = Double.parseDouble(lng.replaceAll(",", "\\."));
            // Only the first result is used. An empty list makes get(0) throw, which is caught
            // below. Fields are assigned in order, so an exception midway keeps the values already
            // read.
            List<Address> addresses = geocoder.getFromLocation(latitud, longitud, 1);
            address = addresses.get(0).getAddressLine(0);
            city = addresses.get(0).getAddressLine(1);
            province = addresses.get(0).getAddressLine(2);
            country = addresses.get(0).getAddressLine(3);
            countryCode = addresses.get(0).getCountryCode();
            locality = addresses.get(0).getLocality();
            subAdminArea = addresses.get(0).getSubAdminArea();
            adminArea = addresses.get(0).getAdminArea();
            subLocality = addresses.get(0).getSubLocality();
            thoroughfare = addresses.get(0).getThoroughfare();
            subThoroughfare = addresses.get(0).getSubThoroughfare();

        } catch (Exception e) {
            Log.d("GPS", "Ha ocurrido un error recuperando la direccion. Detalle: " + e.getMessage());
        }

        // put with a null value removes the key instead of storing it, so a field the geocoder
        // returned as null is absent from the JSON rather than "N".
        try {
            addressJson.put("address", address);
            addressJson.put("city", city);
            addressJson.put("province", province);
            addressJson.put("country", country);
            addressJson.put("countryCode", countryCode);
            addressJson.put("locality", locality);
            addressJson.put("subAdminArea", subAdminArea);
            addressJson.put("adminArea", adminArea);
            addressJson.put("subLocality", subLocality);
            addressJson.put("thoroughfare", thoroughfare);
            addressJson.put("subThoroughfare", subThoroughfare);
        }catch (JSONException e){

        }

        Log.d(LOG_TAG, "->address : " + address + " ->city : " + city + " ->province : " + province + " ->country : " + country                 );


        return addressJson;
    }
}
