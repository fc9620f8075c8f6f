/*
 * Static helpers that call the login and tracking services over HTTP and keep the locally stored
 * CurrentUser in line with them. Both network calls build their URL from the stored user as host +
 * "/servicios/" + company code + service path. Each runs on a newly started thread and answers
 * through a callback on that same thread, never the caller's. updateSessionDataFromServer fetches
 * the USUARIO object and maps it onto the stored user through updateConfigData.
 * notifyFinishUpdateToServer posts a record tagged as a background session update and reports
 * whether the server answered "1". shouldSessionBeUpdatedOnBackground compares a notification's
 * updatedAt with the stored lastSessionUpdate.
 */
package com.welvoro.session;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.welvoro.activeGps.ActiveGps;
import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.remotesalestouch.ConexionHttp;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.CustomCallback;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.RemoteSales;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtils {

    private static final String LOG_TAG = "SessionUtils";


    private static final String BASE_URL = "/servicios/";
    private static final String SERVICE_URL = "/LoginPedidos.aspx";
    private static final String UPDATE_SESSION_MODE = "UPDATE_SESSION";
    private static final String UPDATE_SESSION_BACKGROUND = "_loginUpdatingBackground";
    private static final String NOTIFY_UPDATE_SERVICE_URL = "/guardar.asmx/RecorridoFullInsert8";

    /**
     * The callback gets true only when the response parsed and every required field was written. A
     * parse failure or a missing USUARIO gives false. The callback runs on the fetch thread.
     */
    public static void updateSessionDataFromServer(Context context, DatabaseHandler mDb, CustomCallback customCallback) {
        getSessionDataFromServer(context, mDb,
                new GetLoginDataCallback() {
                    @Override
                    public void onSuccess(JSONObject jRes) {
                        Log.d(LOG_TAG, "login data from JSON: " + jRes);
                        customCallback.call(updateConfigData(mDb, jRes));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        customCallback.call(false);
                    }
                }
        );
    }

    /**
     * While RemoteSales is active, the session is updated only when onSession is "N" and the
     * notification is newer. While it is inactive, newness alone decides. Example: updatedAt 1700
     * against a stored 1600 gives true, and equal values give false because the test is strictly
     * greater. A missing updatedAt or a missing stored user throws; the throw is caught, and the
     * result is false.
     */
    public static boolean shouldSessionBeUpdatedOnBackground(JSONObject notificationData, DatabaseHandler mDb) {
        try {
            Log.d(LOG_TAG, "--> " + notificationData.toString() + ", -->RemoteSales isActive: " + RemoteSales.isActive()
                    + ", -->onSession: " + mDb.getCurrentUser().getOnSession() + ", -->isActiveGpsString: " + mDb.getCurrentUser().isActiveGpsString());


            if (RemoteSales.isActive()) {

                if(mDb.getCurrentUser().getOnSession().equals("N")) {
                    Log.d(LOG_TAG, "--> " + notificationData.toString());
                    Log.d(LOG_TAG, "-->lastSessionUpdate: " + mDb.getCurrentUser().getLastSessionUpdate());
                    return notificationData.getLong("updatedAt") > mDb.getCurrentUser().getLastSessionUpdate();
                } else
                    return false;
            } else {
                boolean shouldSessionBeUpdatedOnBackground = notificationData.getLong("updatedAt") > mDb.getCurrentUser().getLastSessionUpdate();
                Log.d(LOG_TAG, "Debe actualizarse la sesion en back: " + shouldSessionBeUpdatedOnBackground);
                return shouldSessionBeUpdatedOnBackground;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }

    /**
     * Example URL: host "H" and company "C1" give "H/servicios/C1/LoginPedidos.aspx". The stored
     * user's code and password are sent as form fields.
     */
    private static void getSessionDataFromServer(Context mContext, DatabaseHandler mDb,
                                                 GetLoginDataCallback callback) {

        Thread thread = new Thread(() -> {
            // Each call starts a fresh thread, so Looper.prepare runs once per thread and never
            // hits the already-prepared error.
            Looper.prepare();

            String deviceImei = ActiveGpsTwoUtils.getDeviceId(mContext);

            CurrentUser currentUser = mDb.getCurrentUser();

            String serviceUrl = currentUser.getHost() + BASE_URL + currentUser.getCompanyCode()  + SERVICE_URL;

            ConexionHttp http = new ConexionHttp(serviceUrl);

            Log.d(LOG_TAG, "-->url: " + serviceUrl);
            // The keys and values arrays line up by index, so a field added to one array needs its
            // partner added at the same position.
            String response = http.conexionPOST(
                    new String[]{"E", "U", "C", "G", "IMEI", "PRIMERA", "VERSION_INT"},
                    new String[]{currentUser.getCompanyCode(),
                            currentUser.getCode(), currentUser.getPassword(),
                            "N", deviceImei, "N",
                            "223"
                    }, false);

            try {
                Log.d(LOG_TAG, "login service response: " + response);
                JSONObject jRes = new JSONObject(response);
                // Only the USUARIO member is handed on; a response without it takes the onFailure
                // path.
                callback.onSuccess(jRes.getJSONObject("USUARIO"));
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
        thread.start();
    }

    /**
     * Tells the server that a background session update finished, using the tracking insert
     * service with zeroed coordinates. The callback gets true only when the parsed reply is "1".
     */
    public static void notifyFinishUpdateToServer(Context mContext, DatabaseHandler mDb,
                                                  CustomCallback customCallback) {
        Thread thread = new Thread(() -> {

            Log.d(LOG_TAG, "Trata de transmitir notificacion de actualizacion");

            // Stays "N" unless a reply is parsed, so a parse failure makes the callback report
            // false.
            String lastResponse = "N";

            CurrentUser cu = mDb.getCurrentUser();
            // Joins the app version name and the device id with "-"; the result is sent in the
            // imei slot.
            String versionApp = ActiveGpsTwoUtils.getAppVersionName(mContext, mDb.getCurrentUser()) + "-" + ActiveGpsTwoUtils.getDeviceId(mContext);

            ConexionHttp http = new ConexionHttp( cu.getHost() + BASE_URL + cu.getCompanyCode() + NOTIFY_UPDATE_SERVICE_URL);

            String [] arrayVar={"Empresa","Encuestador","Fecha","longitud","latitud","tipo","phone_number",
                    "sim_sn","network_operator","imei","direccion", "PRECISION","BATERIA",
                    "GPS_PROVIDER_STATUS","NETWORK_PROVIDER_STATUS", "PATH", "PATH_DATA",
                    "RSALES_TOKEN", "VELOCIDAD_ALERTA"};

            // Values line up by index with arrayVar: tipo gets "_loginUpdatingBackground",
            // phone_number gets "UPDATE_SESSION", imei gets the version-plus-device string, and
            // RSALES_TOKEN comes from the stored user.
            String[] arrayVal={cu.getCompanyCode(),cu.getCode(),ActiveGpsTwoUtils.getCurrentFormattedDate(),"0","0",
                    UPDATE_SESSION_BACKGROUND,UPDATE_SESSION_MODE,"N","N",
                    versionApp, "N","-1",
                    Float.toString(ActiveGpsTwoUtils.getBatteryLevel(mContext)), "Y","Y",
                    "", "", cu.getRsalesToken(), ""};

            String xml = http.conexionPOST(arrayVar, arrayVal, false);

            // A null or empty body becomes a descriptive text, which is not "1", so the callback
            // reports false.
            if (xml!=null && !xml.equals(""))
                try {
                    lastResponse = ActiveGps.parseXmlToStringResponse(xml, "int");

                } catch (Exception e2) {
                    Log.d(LOG_TAG,"Error al parsear XML de respuesta. Detalle: "+e2.getMessage());

                    e2.printStackTrace();
                }
            else
                lastResponse = "respuesta nula del servidor";

            Log.d(LOG_TAG, "respuesta del servidor tras notifyFinishUpdateToServer: " + lastResponse);

            customCallback.call(lastResponse.equals("1"));
        });
        thread.start();
    }

    /**
     * Copies the server fields onto the stored user and saves it. It returns false without saving
     * when GEOCERCAS_ACTIVA, GPS_ACTIVO, FECHA_ACTUALIZACION or HOST is missing. The in-memory
     * object may already have been changed at that point, but it is not written. Optional fields
     * fall back to defaults.
     */
    private static boolean updateConfigData(DatabaseHandler mDb, JSONObject jRes) {

        CurrentUser currentUser = mDb.getCurrentUser();
        long gpsFrequency;
        try {
            try {
                // The server value is multiplied by 60000, the same units as the 1800000 default;
                // for example 5 becomes 300000. A missing or non-numeric value falls back to the
                // default.
                gpsFrequency = 60000 * jRes.getLong("GPS_FRECUENCIA");
            } catch (Exception ex) {
                ex.printStackTrace();
                gpsFrequency = 1800000l; //30 min
            }
            // A zero frequency is treated like a missing one, so the stored frequency is never 0
            // from this path.
            if (gpsFrequency == 0) {
                gpsFrequency = 1800000l; //30 min
            }

            boolean hasFrequencyChange = currentUser.getGpsFrequency() != gpsFrequency;

            Log.d(LOG_TAG, "currentUser GpsFrequency: " + currentUser.getGpsFrequency() + ", gpsFrequency: " + gpsFrequency);
            Log.d(LOG_TAG, "hasFrequencyChange: " + hasFrequencyChange);

            currentUser.setGpsFrequency(gpsFrequency);
            currentUser.setActiveGeoZones(jRes.getString("GEOCERCAS_ACTIVA"));

            currentUser.setActiveGps(jRes.getString("GPS_ACTIVO"));
            currentUser.setLastSessionUpdate(jRes.getLong("FECHA_ACTUALIZACION"));

            JSONObject fromTime = new JSONObject();
            JSONObject untilTime = new JSONObject();
            JSONObject transmitionDays = new JSONObject();

            try {
                // "08:30" gives hour "08" and minute "30", stored as strings. Anything without
                // exactly one colon, such as "8", gives integer 0 and 0 instead.
                String[] arrHoraInicio = jRes.getString("HORA_INICIO").split(":");
                if (arrHoraInicio.length == 2) {
                    fromTime.put("hour", arrHoraInicio[0]);
                    fromTime.put("minute", arrHoraInicio[1]);
                } else {
                    // Set default values
                    fromTime.put("hour", 0);
                    fromTime.put("minute", 0);
                }
            } catch (JSONException e) {
                fromTime.put("hour", 0);
                fromTime.put("minute", 0);
                e.printStackTrace();
            }
            try {
                // The same split as the start time, but the fallback is 23:59, so a missing end
                // time keeps the window open until the end of the day.
                String[] arrHoraFin = jRes.getString("HORA_FIN").split(":");
                if (arrHoraFin.length == 2) {
                    untilTime.put("hour", arrHoraFin[0]);
                    untilTime.put("minute", arrHoraFin[1]);
                } else {
                    // Set default values
                    untilTime.put("hour", 23);
                    untilTime.put("minute", 59);
                }
            } catch (Exception e) {
                untilTime.put("hour", 23);
                untilTime.put("minute", 59);
                e.printStackTrace();
            }

            // If any one day key is missing, the catch overwrites all seven days with false,
            // including days already set.
            try {
                transmitionDays.put("mon", jRes.getString("LUN").equals("Y"));
                transmitionDays.put("tue", jRes.getString("MAR").equals("Y"));
                transmitionDays.put("wed", jRes.getString("MIE").equals("Y"));
                transmitionDays.put("thu", jRes.getString("JUE").equals("Y"));
                transmitionDays.put("fri", jRes.getString("VIE").equals("Y"));
                transmitionDays.put("sat", jRes.getString("SAB").equals("Y"));
                transmitionDays.put("sun", jRes.getString("DOM").equals("Y"));

            } catch (JSONException e) {
                // Set default values
                transmitionDays.put("mon", false);
                transmitionDays.put("tue", false);
                transmitionDays.put("wed", false);
                transmitionDays.put("thu", false);
                transmitionDays.put("fri", false);
                transmitionDays.put("sat", false);
                transmitionDays.put("sun", false);
                e.printStackTrace();
            }

            currentUser.setActiveGpsFromTime(fromTime);
            currentUser.setActiveGpsUntilTime(untilTime);
            currentUser.setActiveGpsTransmitionDays(transmitionDays);

            // A missing position-variation flag becomes "N", and missing meters become 30.
            try {
                currentUser.setActiveGpsByPositionVariation(jRes.getString("VARIACION_POSICION"));
            } catch (Exception ex) {
                currentUser.setActiveGpsByPositionVariation("N");
            }
            try {
                currentUser.setActiveGpsPositionVariationMeters(jRes.getDouble("VARIACION_POSICION_METROS"));
            } catch (Exception ex) {
                currentUser.setActiveGpsPositionVariationMeters(30d);
            }

            currentUser.setHost(jRes.getString("HOST"));
            // Reached only when every required key was present, so the database never holds a
            // partly applied response.
            mDb.updateCurrentUser(currentUser);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON EXCEPTION");
            e.printStackTrace();
            return false;
        }
        Log.d(LOG_TAG, "new currentUser: " + currentUser);
        return true;
    }
}
