/*
 * Static helpers for location tracking. They read device state (mock flag, battery, location
 * providers, automatic time settings, connectivity), check against the current user's settings
 * whether tracking is allowed right now, format dates at a fixed GMT-05 offset, compute distance
 * and speed between positions, and flatten positions into a delimited text form. The Y/N status
 * helpers produce the flags that serializeLocationToServer later turns into readable text.
 * isActiveGpsEnableToCurrentUser and isActiveGpsEnableAtCurrentTime read settings from the same
 * CurrentUser. The class keeps no mutable state of its own; its fields are constants.
 */
package com.welvoro.activeGpsTwo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.welvoro.activeGps.Position;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.CustomCallback;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.DeviceInfo;
import com.welvoro.remotesalestouch.MyService;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.time.TimeTCPClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveGpsTwoUtils {
    private static final String TAG = "ActiveGpsUtils";
    /**
     * Values of the user's active GPS setting, as compared in isActiveGpsEnableToCurrentUser. The
     * W value enables tracking on its own, while the X value also needs the session flag to be
     * "Y".
     */
    private static final String ACTIVE_GPS_ACTIVE_ON_SESSION = "X";
    private static final String ACTIVE_GPS_ALWAYS_ACTIVE = "W";
    /**
     * Returns false both for a null location and below API 18, where the mock-provider flag does
     * not exist. On those versions a mocked location is reported as genuine.
     */
    public static boolean isMockLocation( Location location )
    {

        if ( location != null )
        {

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
            {

                return location.isFromMockProvider();

            }

        }

        return false;
    }

    //Formatted date
    public static String getCurrentFormattedDate() {
        // GMT-05 is a fixed offset with no daylight saving, so the text does not depend on the
        // device's zone. The same pattern and offset are repeated in the other date formatters
        // here.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        return dateFormatter.format(new Date());
    }


    //Formatted date
    public static String getCurrentFormattedLocationDate() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        Date currentDate = null;
        try {
            // The GNSS clock exists only from API 29. Older devices get null, and so does any
            // failure while reading the clock, so callers must handle null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                currentDate = new Date(SystemClock.currentGnssTimeClock().millis());
            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }



        return dateFormatter.format(currentDate);

    }




    /**
     * Asks a public time server over TCP instead of trusting the device clock. Any failure,
     * including the five-second timeout, is rethrown as a bare Exception without the original
     * cause.
     */
    public static String getCurrentFormattedNetworkDate() throws Exception {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        String formattedDate = "";
        TimeTCPClient client = new TimeTCPClient();
        try {
            // Set timeout of 5 seconds
            client.setDefaultTimeout(5000);
            // Connecting to time server
            client.connect("time.nist.gov");
            formattedDate = dateFormatter.format(client.getDate());

            // The client is disconnected on both the success path and the failure path, so no
            // socket stays open.
            client.disconnect();
            return formattedDate;
        } catch (Exception e) {
            client.disconnect();
            throw new Exception();
        }
    }

    //Formatted date
    public static String getFormattedDate(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        return dateFormatter.format(date);
    }

    /**
     * Double.toString uses a dot and may use exponent notation. For example, -12.5 becomes "-12,5"
     * and 0.0001 becomes "1,0E-4".
     */
    public static String getFormattedCoordinate(double value) {
        String valueAsString = Double.toString(value);
        return valueAsString.replace('.', ',');
    }

    public static long getMillisecondsFromFormatedDate(String formattedDate) {
        // No time zone is set, so the text is read in the device's default zone. Unparseable text
        // is logged and -1 is returned.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

        try {
            return dateFormatter.parse(formattedDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static float getBatteryLevel(Context context) {
        try {
            // Registering a null receiver for the sticky battery intent just returns the last
            // broadcast without subscribing. For example, level 45 on scale 100 gives 45.0.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level == -1 || scale == -1) {
                // Missing extras fall back to 50, while any exception, such as a null intent,
                // falls back to 0.
                return 50f;
            }

            return ((float) level / (float) scale) * 100.0f;
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * The context is not used; the id comes from MyService.
     */
    public static String getDeviceId(Context context) {
        return MyService.getDeviceId_2();
    }

    /**
     * The callback runs on the new background thread when a network is active, but synchronously
     * on the caller's thread when there is none. The caller must not assume either thread.
     */
    public static void isNetworkAvailable(final String url, Context context, CustomCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A one-element array is used so the lambda can set the flag. It keeps the failure
        // handlers from reporting after a successful response has already been delivered.
        final boolean[] responded = new boolean[1];
        responded[0] = false;
        if (activeNetworkInfo != null) {
            new Thread(() -> {
                try {
                    URL mUrl = new URL(url);
                    HttpURLConnection urlc = (HttpURLConnection) mUrl.openConnection();
                    urlc.setRequestMethod("GET");
                    urlc.setUseCaches(false);
                    urlc.setConnectTimeout(10 * 1000);
                    urlc.setReadTimeout(10 * 1000);
                    // Redirects are not followed, so a 3xx answer counts as unreachable; only HTTP
                    // 200 yields true.
                    urlc.setInstanceFollowRedirects(false);
                    urlc.connect();
                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();
                    responded[0] = true;
                    callback.call(responseCode == HttpURLConnection.HTTP_OK);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if (!responded[0])
                        callback.call(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!responded[0])
                        callback.call(false);
                }
            }).start();
        } else {
            callback.call(false);
        }
    }

    public static String getAppVersionName(Context context, CurrentUser currentUser) {
        try {
            // Prefers the installed package's version name. If that lookup fails it falls back to
            // the stored user value, and then to "N".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                return currentUser.getAppVersion();
            } catch (Exception ee) {
                return "N";
            }

        }
    }

    /**
     * Checks two things: that today's weekday flag is true in the user's day map, and that the
     * current local time lies in the half-open window from fromTime up to untilTime. A missing
     * weekday key leaves the day as not allowed.
     */
    public static boolean isActiveGpsEnableAtCurrentTime(CurrentUser currentUser) {
        JSONObject transmitionDays = currentUser.getActiveGpsTransmitionDays();
        JSONObject fromTime = currentUser.getActiveGpsFromTime();
        JSONObject untilTime = currentUser.getActiveGpsUntilTime();
        boolean canTransmitToday = false;
        //Day of week
        Calendar cal = Calendar.getInstance();
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        switch (weekDay) {
            case Calendar.SUNDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("sun");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.MONDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("mon");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.TUESDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("tue");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.WEDNESDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("wed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.THURSDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("thu");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.FRIDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("fri");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Calendar.SATURDAY:
                try {
                    canTransmitToday = transmitionDays.getBoolean("sat");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
        Log.d(TAG, canTransmitToday ? "----PUEDE TRANSMITIR HOY------" : "*****NO PUEDE TRANSMITIR HOY******");
        if (canTransmitToday) {
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            int minuteOfDay = cal.get(Calendar.MINUTE);
            boolean result;
            try {
                // Worked example with a window of 08:30 to 17:15: at 12:05 the hour lies strictly
                // between, giving true. At 08:45 the from-hour branch checks 45 >= 30, giving
                // true. At 17:15 the until-hour branch checks 15 < 15, giving false.
                if (hourOfDay > fromTime.getInt("hour") && hourOfDay < untilTime.getInt("hour")) {
                    result = true;
                } else if (hourOfDay == fromTime.getInt("hour") && hourOfDay == untilTime.getInt("hour")) {
                    result = !(minuteOfDay < fromTime.getInt("minute") || minuteOfDay >= untilTime.getInt("minute"));
                } else if (hourOfDay == fromTime.getInt("hour")) {
                    result = !(minuteOfDay < fromTime.getInt("minute"));
                } else if (hourOfDay == untilTime.getInt("hour")) {
                    result = minuteOfDay < untilTime.getInt("minute");
                } else {
                    result = false;
                }
                Log.d(TAG, "----PUEDE TRANSMITIR A ESTA HORA:------" + result);
                Log.d(TAG, "-->hourOfDay: " + hourOfDay + "-->minuteOfDay:" + minuteOfDay
                        + "-->fromHour: " + fromTime.getInt("hour") + "-->toHour:   " + untilTime.getInt("hour")
                        + "-->fromMinute:" + fromTime.getInt("minute") + "-->toMinute:  " + untilTime.getInt("minute")

                );
                return result;

            } catch (JSONException e) {

                // A missing hour or minute key disables transmission rather than throwing.
                return false;
            }

        }
        return false;
    }

    /**
     * A null user yields false. Because && binds tighter than ||, the always-active value needs no
     * session check, while the on-session value also requires onSession to be "Y".
     */
    public static boolean isActiveGpsEnableToCurrentUser(CurrentUser currentUser) {
        boolean isActiveGpsEnabled = false;
        if (currentUser != null) {
            Log.d(TAG, "Existe un current user");
            String isActiveGpsString = currentUser.isActiveGpsString();
            String sessionValue = currentUser.getOnSession();
            Log.d(TAG, "sessionValue: " + sessionValue);
            Log.d(TAG, "activeGpsValue: " + isActiveGpsString);
            if (isActiveGpsString.equals(ACTIVE_GPS_ALWAYS_ACTIVE) || isActiveGpsString.equals(ACTIVE_GPS_ACTIVE_ON_SESSION) &&
                    sessionValue.equals("Y")) {
                isActiveGpsEnabled = true;
            }
        }
        return isActiveGpsEnabled;
    }

    public static void updateDeviceInfoLastTimeStatus (Context context)
    {
        // Read-modify-write of the stored device info. Only the last automatic-time status changes
        // before the record is written back.
        DeviceInfo deviceInfo = DatabaseHandler.getInstance(context).getDeviceInfo();
        deviceInfo.setLastTimeStatus(getAutoTimeStatus(context));
        DatabaseHandler.getInstance(context).updateDeviceInfo(deviceInfo);
    }



    /**
     * Records are joined with "|RS-R|" only between entries, so an empty list gives an empty
     * string and one position gives no separator.
     */
    public static String serializeLocationsDataToServer(List<Position> locationsList, String newDeviceId, String activeGpsValue) {
        StringBuilder positions = new StringBuilder();
        for (Position position : locationsList) {
            if (positions.length() > 0) positions.append("|RS-R|");
            positions.append(ActiveGpsTwoUtils.serializeLocationToServer(position, newDeviceId, activeGpsValue));
        }
        return positions.toString();
    }


    /**
     * Builds one record of 17 fields, each followed by "|RS-C|", including the last. The fields
     * sit at fixed positions, so inserting or reordering a field shifts every field after it.
     */
    public static String serializeLocationToServer(Position position, String newDeviceId, String activeGpsValue)
    {
        // The location id prefixes the position's stored device id with the new device id and a
        // hyphen.
        String locationId = newDeviceId + "-" + position.getDeviceId();

        // Only the network status comparison is null-safe and treats null as "Inactiva". A null
        // GPS, auto-time or auto-time-zone status throws NullPointerException.
        String gpsStatus = position.getGpsProviderStatus().equals("Y") ?"Activa": "Inactiva";
        String networkLocationStatus = "Y".equals(position.getNetworkProviderStatus()) ?"Activa": "Inactiva";
        String hourStatus = position.getAutoTimeStatus().equals("Y") ?"Activa": "Inactiva";
        String timeZoneStatus = position.getAutoTimeZoneStatus().equals("Y") ?"Activa": "Inactiva";
        String timeZone = position.getTimeZoneName();
        String description = position.getTrackingPath();
        String accuracyRangeIndex = "";
        // For a non-event position, the tracking path moves to the accuracy-range field and the
        // description starts empty. For an event, the path stays in the description and that field
        // is empty.
        if(!position.isEvent())
        {
            accuracyRangeIndex = description;
            description = "";
        }

        description += " ->Ubicación GPS: "+gpsStatus+""
                +"  ->Ubicación Internet: "+networkLocationStatus+""
                +"  ->Fecha-Hora automática: "+hourStatus+""
                +"  ->Zona Horaria automática: "+timeZoneStatus+""
                +"  ->Zona Horaria: "+timeZone;

        String result = position.getCompany() + "|RS-C|";
        result += position.getUser() + "|RS-C|";
        result += position.getDate() + "|RS-C|";

        result += position.getLatitude() + "|RS-C|";
        result += position.getLongitude() + "|RS-C|";
        result += position.getType() + "|RS-C|";

        result += position.getLine1Number() + "|RS-C|";
        result += position.getSimSerialNumber() + "|RS-C|";
        result += position.getNetworkOperator() + "|RS-C|";

        // Field 10 is the composed location id and field 11 is the description with the readable
        // provider and clock statuses appended.
        result += locationId + "|RS-C|";
        result += description + "|RS-C|";



        // This keeps at most two decimals and drops trailing zeros: 3.14159 gives "3.14" and 5.0
        // gives "5", with a dot whatever the default locale.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        double acc = position.getAccuracyAsDoubleType();
        String accuracyText = (df.format(acc)) + "|RS-C|";

        result += accuracyText;
        // The active GPS value is written as given by the caller, not read from the position.
        result += activeGpsValue +"|RS-C|";

        result += accuracyRangeIndex +"|RS-C|";
        result += position.getPathData() +"|RS-C|";
        // The raw Y/N provider flags are sent again here, after their readable forms in the
        // description.
        result += position.getGpsProviderStatus() +"|RS-C|";

        result += position.getNetworkProviderStatus() +"|RS-C|";
        return result;
    }

    /**
     * Ids are joined with commas only between entries; an empty list gives "".
     */
    public static String serializedLocationsIdsWithComma(List<Position> positions) {

        StringBuilder locationIds = new StringBuilder();
        for (Position loc : positions) {
            if (locationIds.length() > 0) locationIds.append(",");
            locationIds.append(loc.getId());
        }

        return locationIds.toString();
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. For example, one degree of
     * latitude along a meridian gives 6371 × π/180 ≈ 111.19 km.
     */
    public static double getDistanceFromLatLonInKm(double lat1,double lon1,double lat2,double lon2) {
        double R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2-lat1);  // deg2rad below
        double dLon = deg2rad(lon2-lon1);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2);
        // atan2 of the two square roots keeps the angle accurate for both very short and nearly
        // antipodal distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c; // Distance in km
    }

    /**
     * Converts degrees to radians; for example, 180 gives π.
     */
    public static double deg2rad(double deg) {
        return deg * (Math.PI / 180);
    }

    /**
     * Returns km per minute. A negative msTicketDiff means the elapsed time is taken from the two
     * positions' times. A value of zero or more is treated as a starting timestamp that is
     * subtracted from the new position's time.
     */
    public static double getAvSpeed(Position oldLocation, Position newLocation, long msTicketDiff) {
        //distancia en km
        double distance = getDistanceFromLatLonInKm(
                oldLocation.getLatitudeAsDoubleType(),
                oldLocation.getLongitudeAsDoubleType(),
                newLocation.getLatitudeAsDoubleType(),
                newLocation.getLongitudeAsDoubleType()
        );
        //Si no me pasas los milisegundos calculo con las fechas de las ubicaciones
        if (msTicketDiff <= -1){
            msTicketDiff = newLocation.getTime() - oldLocation.getTime();
        }else{
            msTicketDiff = newLocation.getTime() - msTicketDiff;
        }
        // The result is km per minute. For example, 1 km over 120000 ms gives 1 / 2.0 = 0.5. If
        // no time has elapsed, the double division gives Infinity or NaN rather than throwing.
        double minuteDiff = ((msTicketDiff / 1000.0) / 60.0);
        //velocidad en km/min
        return distance / minuteDiff;

    }

    /**
     * Throws if the provider name is unknown to the LocationManager.
     */
    public static boolean isLocationProviderEnabled(String provider, Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(provider);
    }

    public static boolean isNetworkLocationEnabled(Context context) {
        return isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER, context);
    }

    public static boolean isGpsEnabled(Context context) {
        return isLocationProviderEnabled(LocationManager.GPS_PROVIDER, context);
    }


    /**
     * Defaults to true when the setting cannot be found, so only an explicit value other than 1
     * reports auto time as off.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        boolean result= true;
        try {
            //Get the value of the "auto time" setting.
             int  autoTimeSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME);
             result = autoTimeSetting == 1;
        } catch (Settings.SettingNotFoundException e) {

        }
        return result;
    }

    /**
     * Uses the same default-to-true rule as the auto-time check when the setting is absent.
     */
    public static boolean isAutoTimeZoneEnabled(Context context) {
        boolean result= true;
        try {
            //Get the value of the "auto time zone" setting.
            int  autoTimeZoneSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
             result = autoTimeZoneSetting == 1;
        } catch (Settings.SettingNotFoundException e) {

        }
        return result;
    }

    public static String getCurrentTimeZoneName(){
       // Long name of the device's default zone, always in its standard-time form and shown in the
       // default locale.
       return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG);
    }
    /**
     * These helpers return the "Y"/"N" flags stored on positions; serializeLocationToServer
     * compares them with "Y".
     */
    public static String getAutoTimeStatus(Context context) {
        return isAutoTimeEnabled(context) ? "Y" : "N";
    }
    public static String getAutoTimeZoneStatus(Context context) {
        return isAutoTimeZoneEnabled(context) ? "Y" : "N";
    }

    /**
     * Y when the GPS provider is enabled in system settings. Whether a fix is available is not
     * checked.
     */
    public static String getGpsEnabledStatus(Context context) {
        return isGpsEnabled(context) ? "Y" : "N";
    }
    public static String getNetworkLocationStatus(Context context) {
        return isNetworkLocationEnabled(context) ? "Y" : "N";
    }

}
