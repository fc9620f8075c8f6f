/*
 * Watches one geo zone on its own looper thread and turns location and GPS provider changes,
 * received as local broadcasts, into entry, exit and GPS on/off events for the zone's polygon. A
 * new fix must pass isBetterLocation before it becomes currentLocation. processCurrentLocation
 * then tests that fix against the polygon, flips the zone's stored inside flag and calls
 * processEventOnCurrentLocation. That method may show a system notification and, when an alert day
 * is open now, sends a PendingGeoEvent with the buffered track through the GeoZonesManager. The
 * polygon, alert days, accepted fix and track buffer are fields shared by these methods, and zone
 * changes are written back through the zone's saveBase. The thread must be started before any
 * broadcast is heard, cancel unregisters the receivers and ends the loop, and sendPing runs on a
 * separate short-lived thread.
 */
package com.welvoro.geozones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.welvoro.remotesalestouch.ConexionHttp;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyCallback;
import com.welvoro.remotesalestouch.MyService;
import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.RemoteSales;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class ActiveGeoZone extends Thread {
	
    /**
     * Actions of the local broadcasts that run() subscribes to, so a sender must use these exact
     * strings. The provider-changed broadcast carries a "status" string that must equal
     * PROVIDER_ENABLED or PROVIDER_DISABLED, and a "provider" name.
     */
    static final String LOCATION_CHANGED_INTENT_NAME = "RSLocationChanged";
    static final String PROVIDER_CHANGED_INTENT_NAME = "RSProviderChanged";
    static final String STATUS_CHANGED_INTENT_NAME = "RSStatusChanged";
    static final String PROVIDER_ENABLED = "enabled";
    static final String PROVIDER_DISABLED = "disabled";

    private final String TAG = "ActiveGeoZone";
    /**
     * Appended to the current user's host to form the ping endpoint used by sendPing.
     */
    private final String PING_SERVICE_URL = "/geozones/new/ping/";
    /**
     * Kilometres, because it is compared with the haversine distance in km. Beyond 195 km,
     * hasLocationJump uses the airplane speed limit instead of the car one.
     */
    private final double MIN_AIRPLANE_DISTANCE = 195;
    /**
     * Kilometres per minute, matching getAvSpeed: 2 km/min is 120 km/h.
     */
    private final double AV_CAR_SPEED = 2;
    /**
     * Also kilometres per minute: 13 km/min is 780 km/h, applied only to moves longer than
     * MIN_AIRPLANE_DISTANCE.
     */
    private final double AV_AIRPLANE_SPEED = 13;
    /**
     * Metres, compared with Location.distanceTo. A new fix closer than 3 m to the accepted one is
     * rejected, which keeps small jitter out of the track and out of the inside/outside tests.
     */
    private final int MIN_DISPLACEMENT_DISTANCE = 3;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private Context backgroundContext;
    private GeoZone geoZone = null;
    private List<GeoAlertDay> geoAlertDays = new ArrayList<GeoAlertDay>();
    private List<GeoCoord> geoCoords = new ArrayList<GeoCoord>();
    private DatabaseHandler _db = null;
    /**
     * Most recent fix received, accepted or not; saveLastValidLocation uses only its time.
     */
    private Location lastKnowLocation;
    /**
     * Last fix accepted by isBetterLocation. It is null until the first acceptance and is the
     * basis for the inside/outside tests, event payloads and ping coordinates.
     */
    private Location currentLocation;
    /**
     * Vertices built from geoCoords in stored order. PolyUtil closes the ring from the last vertex
     * back to the first, so this order defines the edges.
     */
    private List<LatLng> polygon = new ArrayList<LatLng>();
    /**
     * Raw Vector of accepted Location fixes, capped by getMaximumTrackingSize and emptied each
     * time an event is sent, so it holds the fixes leading up to the next event.
     */
    private Vector tracking = new Vector();

    private NotificationManager mNotificationManager = null;
    private GeoZonesManager mGeoZonesManager = null;
    private NotificationCompat.Builder mBuilder = null;
    private Notification.Builder newMBuilder = null;
    /**
     * Stays "N" when the device id lookup in the constructor throws; it is sent with every event
     * and ping.
     */
    private String deviceId = "N";
    protected int satellitesInView = 0; // Number of satellites in view.
    protected int satellitesInFix = 0; // Number of satellites used in the fix.
    protected long lastGpsStatuschangedMs;
    private Semaphore gpsStatusChangedSem = new Semaphore(1);

    /**
     * Event type codes passed to PendingGeoEvent. GPS_ENABLED_EVENT has no notify flag, so
     * processEventOnCurrentLocation never drops it.
     */
    private final int ENTRY_EVENT = 1;
    private final int EXIT_EVENT = 2;
    private final int GPS_DISABLED_EVENT = 3;
    private final int GPS_ENABLED_EVENT = 7;
    /**
     * Codes returned by getProviderOfCurrentLocation for the event payload; any other provider
     * name maps to -1.
     */
    private final int NETWORK_PROVIDER = 1;
    private final int GPS_PROVIDER = 2;
    private final int PASSIVE_PROVIDER = 3;
    /**
     * Every zone posts its GPS alert under this one id. A new GPS alert therefore replaces the old
     * one, and GPS_ENABLED_EVENT can clear it, instead of one alert existing per zone.
     */
    private final int GPS_DISABLED_NOTIFICATION_ID = -1;
    private static final String NOTIFICATION_CHANNEL_ID = "com.welvoro.remotesalestouch.GeoZones";

    private BroadcastReceiver gpsStatusChangedReceiver;
    private BroadcastReceiver providerChangedReceiver;
    private BroadcastReceiver statusChangedReceiver;
    private BroadcastReceiver locationChangedReceiver;
    /**
     * Written by run() on this thread and read by cancel() from the calling thread; volatile so
     * that cancel sees the looper once run() has stored it.
     */
    private volatile Looper looper;

    /**
     * The zone must be non-null, because the reloads below look up alert days and coordinates by
     * its id. The thread is not started here: the caller starts it, and the receivers are
     * registered only then.
     */
    public ActiveGeoZone(Context context, GeoZonesManager mGeoZonesManager, DatabaseHandler db, GeoZone geoZone){
        Log.d(TAG, "Construyendo ActiveGeoZone");
        this.backgroundContext = context;
        this.mGeoZonesManager = mGeoZonesManager;
        this._db = db;
        this.geoZone = geoZone;

        this.reLoadGeoAlertDaysFromDb();
        this.reLoadGeoCoordsFromDb();
        try {
            this.deviceId = RemoteSales.getDeviceId_2();
        }
        catch (Exception e) {
            Log.d(TAG, "Ha ocurrido un error accediendo a los datos del dispositivo. Detalle: " + e.getMessage());
            e.printStackTrace();
        }

        Log.d(TAG, "Termino de construir ActiveGeoZone");
    }

    @Override
    public void run() {
        try{
            Log.d(TAG, "Iniciando Thread");
            // Gives this thread a message queue, so that Looper.loop() below keeps it alive until
            // cancel() quits the looper.
            Looper.prepare();
            looper = Looper.myLooper();

            // If cancel() interrupted the thread before this point, the thread ends here without
            // registering any receiver; the catch below swallows the InterruptedException.
            if (Thread.currentThread().isInterrupted()){
                throw new InterruptedException();
            }

            //------Recibe cambios sobre el estado del provider (habilitado/deshabilitado)-------
            if (providerChangedReceiver == null) {
                final ActiveGeoZone me = this;

                providerChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        try {
                            Bundle bundle = intent.getExtras();
                            // Unknown status strings are only logged. The provider handlers
                            // themselves ignore every provider except gps.
                            String status = bundle.getString("status");
                            String provider = bundle.getString("provider");

                            switch (status){
                                case ActiveGeoZone.PROVIDER_ENABLED: me.onProviderEnabled(provider); break;
                                case ActiveGeoZone.PROVIDER_DISABLED: me.onProviderDisabled(provider); break;
                                default:
                                    Log.d(TAG,"providerChangedReceiver no valid status");
                                    break;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // LocalBroadcastManager delivers only broadcasts sent inside this app. The null
                // check prevents a second registration of the same receiver.
                LocalBroadcastManager.getInstance(this.backgroundContext).registerReceiver(providerChangedReceiver, new IntentFilter(ActiveGeoZone.PROVIDER_CHANGED_INTENT_NAME));
            }
            //------------------------------------------------------------------------------------------------------

            //------Recibe cambios sobre el estado del provider. No hace nada-------
            if (statusChangedReceiver == null) {
                final ActiveGeoZone me = this;

                statusChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        try {
                            Bundle bundle = intent.getExtras();
                            String provider = bundle.getString("provider");
                            int status = bundle.getInt("status");
                            Bundle bundleExtras = bundle.getBundle("extras");
                            // Forwarded to onStatusChanged, whose body is empty, so these
                            // broadcasts have no effect on the zone.
                            me.onStatusChanged(provider, status, bundleExtras);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(this.backgroundContext).registerReceiver(statusChangedReceiver, new IntentFilter(ActiveGeoZone.STATUS_CHANGED_INTENT_NAME));
            }
            //------------------------------------------------------------------------------------------------------

            //------Recibe la información de geolocación emitida por el provider-------
            if (locationChangedReceiver == null) {
                final ActiveGeoZone me = this;

                locationChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        try {
                            Bundle bundle = intent.getExtras();
                            Bundle locationBundle = bundle.getBundle("locationBundle");
                            Location location = locationBundle.getParcelable("location");

                            // The GPS status values travel in the intent beside the Location.
                            // Copying them into the Location's own extras lets
                            // hasLocationValidSatellites and getTrackingLocation read them later
                            // from buffered fixes. A missing pDop is stored as 10000000000.0, and
                            // a missing satellite count reads as 0; both fail the satellite check
                            // unless the zone's limits allow them.
                            location.getExtras().putInt("satellitesInView", bundle.getInt("satellitesInView"));
                            location.getExtras().putInt("satellitesInFix", bundle.getInt("satellitesInFix"));
                            location.getExtras().putLong("lastGpsStatuschangedMs", bundle.getLong("lastGpsStatuschangedMs"));
                            location.getExtras().putDouble("pDop", bundle.getDouble("pDop", 10000000000.0));

                            me.onLocationChanged(location);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(this.backgroundContext).registerReceiver(locationChangedReceiver, new IntentFilter(ActiveGeoZone.LOCATION_CHANGED_INTENT_NAME));
            }
            //------------------------------------------------------------------------------------------------------

            Looper.loop();
        }
        catch (InterruptedException e) {

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        // Sets the interrupt flag that run() checks before it registers receivers. The loop itself
        // ends only through looper.quit() below.
        this.interrupt();
        // A cancelled zone hears no more broadcasts, and quitting the looper ends the thread.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.backgroundContext);
        if (providerChangedReceiver != null) broadcastManager.unregisterReceiver(providerChangedReceiver);
        if (statusChangedReceiver != null) broadcastManager.unregisterReceiver(statusChangedReceiver);
        if (locationChangedReceiver != null) broadcastManager.unregisterReceiver(locationChangedReceiver);
        if (looper != null) looper.quit();
    }

    public CurrentUser getCurrentUser() {
        return _db.getCurrentUser();
    }

    public GeoZone getGeoZone() {
        return geoZone;
    }

    public List<GeoAlertDay> getGeoAlertDays() {
        return geoAlertDays;
    }

    /**
     * The zone is reloaded first. The next two loads read by the same zone id, so callers get all
     * three pieces refreshed together.
     */
    public void reLoadDataFromDb() {
        reLoadGeoZoneFromDb();
        reLoadGeoAlertDaysFromDb();
        reLoadGeoCoordsFromDb();
    }

    public void reLoadGeoZoneFromDb() {
        // Replaces the geoZone field with a freshly loaded object, so changes on the old object
        // that were never saved are no longer seen here.
        geoZone = _db.getGeoZoneById(getGeoZone().getGeoZoneId());
    }

    public void reLoadGeoAlertDaysFromDb() {
        geoAlertDays = _db.getGeoAlertDaysByGeoZoneId(getGeoZone().getGeoZoneId());
    }

    public void reLoadGeoCoordsFromDb() {
        geoCoords = _db.getGeoCoordsByGeoZoneId(getGeoZone().getGeoZoneId());

        // Empties the list in place before refilling it, so no stale vertices remain when the zone
        // now has fewer coordinates.
        while (polygon.size() > 0) {
            polygon.remove(0);
        }

        for(GeoCoord item: geoCoords) {
            polygon.add(new LatLng(item.getLatitude(), item.getLongitude()));
        }
    }

    /**
     * Stores the time of the latest received fix and the position, accuracy and speed of the
     * latest accepted fix, then saves the zone. Either part is skipped while its fix is still
     * null.
     */
    public void saveLastValidLocation(){
        if(lastKnowLocation != null){
            geoZone.setGeoZoneLastKnownDate(new Date(lastKnowLocation.getTime()));
        }
        if(currentLocation != null){
            geoZone.setGeoZoneLastValidLatitude(currentLocation.getLatitude());
            geoZone.setGeoZoneLastValidLongitude(currentLocation.getLongitude());
            geoZone.setGeoZoneLastValidAccuracy(currentLocation.getAccuracy());
            geoZone.setGeoZoneLastValidSpeed(currentLocation.getSpeed());
        }
        geoZone.saveBase(_db, false);
    }

    /**
     * From API 18 on, the answer comes from the mock flag of the accepted fix and is false before
     * any fix is accepted. On older versions it reads the system allow-mock setting, where only
     * "0" gives false. Any exception gives false.
     */
    public boolean isMockSettingsON() {

        try {

            // returns true if mock location enabled, false if not enabled.
            // On API level 18 or later, the mock flag of the current Location is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                if (currentLocation != null && currentLocation.isFromMockProvider() ) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                if (Settings.Secure.getString(this.backgroundContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Reads the sticky battery broadcast: registering a null receiver returns the last
     * ACTION_BATTERY_CHANGED intent without subscribing to it. The result is a percentage; for
     * example, level 45 of scale 50 gives 90.0. Missing extras give 50.0, and an exception, such
     * as one from a null intent, gives 0.0.
     */
    private float getBatteryLevel() {
        try {
            Intent batteryIntent = this.backgroundContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level == -1 || scale == -1) {
                return 50.0f;
            }

            return ((float)level / (float)scale) * 100.0f;
        }
        catch (Exception e){
            return 0.0f;
        }
    }

    /**
     * Acts only when the gps provider turns on while the zone has it stored as off, so repeated
     * enable broadcasts produce a single event.
     */
    public void onProviderEnabled(String provider) {
        //Solo el provider 'gps' afecta sobre la ejecución de la geozona.
        if (provider.equals(LocationManager.GPS_PROVIDER) && ((getGeoZone().getIsGpsActive() == false))) {
            Log.d(TAG, "gps provider enabled");
            // The flag is saved before the event runs, so the stored state already matches the new
            // provider state when the event is handled.
            getGeoZone().setIsGpsActive(true);
            getGeoZone().saveBase(_db, false);
            processEventOnCurrentLocation(GPS_ENABLED_EVENT);
        }
    }

    /**
     * Mirrors onProviderEnabled: it reacts only to gps, and only when the stored flag says gps was
     * on, so each on-to-off transition produces one event.
     */
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "----provider disabled Zona " + getGeoZone().getGeoZoneDescription() + ": ->Provider: " + provider + " ->isGpsActive: " + getGeoZone().getIsGpsActive());
        if (provider.equals(LocationManager.GPS_PROVIDER) && getGeoZone().getIsGpsActive()) {
            Log.d(TAG, "gps provider disabled");
            getGeoZone().setIsGpsActive(false);
            getGeoZone().saveBase(_db, false);
            processEventOnCurrentLocation(GPS_DISABLED_EVENT);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Only an accepted fix replaces currentLocation and triggers zone processing. Every fix,
     * accepted or not, becomes lastKnowLocation afterwards, so a rejected fix never becomes the
     * reference for the next comparison.
     */
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed ->: " + location);

        if (isBetterLocation(location, currentLocation)) {
            //non-null and is better than the previous usable currentLocation
            Log.d(TAG, "---isBetterLocation---- Zona: " + getGeoZone().getGeoZoneId());
            currentLocation = location;

            processCurrentLocation();
        }
        else {
            Log.d(TAG, "---isNOTBetterLocation---- Zona: " + getGeoZone().getGeoZoneId());
        }

        //si bien no seria la última ubicación correcta, es la última del dispositivo que nos permitirá tirar alguna deducción
        lastKnowLocation = location;
    }

    /**
     * Sets the starting inside/outside state from plain containment without raising an event. A
     * zone first seen with the device already inside therefore reports no entry.
     */
    private void processIsWithinToNewGeoZone(LatLng pLatLng) {
        getGeoZone().setIsWithinValue(PolyUtil.containsLocation(pLatLng, polygon, false));
        getGeoZone().setHasBeenInitialized(true);
        getGeoZone().saveBase(_db, false);
    }

    /**
     * The two tests are asymmetric. Entering needs only plain containment, while leaving needs the
     * fix outside the polygon and farther than the allowed accuracy plus 1 m from every edge (see
     * hasLeftGeoZone), so a fix near the border keeps the current state instead of toggling it.
     */
    private void processCurrentLocation() {
        final LatLng pLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        if(!getGeoZone().getHasBeenInitialized()){
            processIsWithinToNewGeoZone(pLatLng);
        }

        Log.d(TAG, "------ActiveGeoZone location Changed-----------");
        Log.d(TAG, "-->isWithin: " + getGeoZone().isWithin());

        if (getGeoZone().isWithin() && hasLeftGeoZone(pLatLng)) {
            Log.d(TAG, "++++SALIO DE LA ZONA " + getGeoZone().getGeoZoneId());
            getGeoZone().setIsWithinValue(false);
            getGeoZone().saveBase(_db, false);

            // The state is saved before the event is raised, so a failure while notifying or
            // sending cannot leave the stored flag out of date.
            processEventOnCurrentLocation(EXIT_EVENT);
        }
        else if (getGeoZone().isWithin() == false && PolyUtil.containsLocation(pLatLng, polygon, false)) {
            Log.d(TAG, "++++ENTRO EN LA ZONA " + getGeoZone().getGeoZoneId());
            getGeoZone().setIsWithinValue(true);
            getGeoZone().saveBase(_db, false);
            processEventOnCurrentLocation(ENTRY_EVENT);
        }

        // The fix is buffered after any event has been handled. An event's track therefore holds
        // the earlier fixes plus currentLocation appended separately, and a sent event leaves only
        // this fix in the buffer. When the buffer is full, the oldest entry is dropped first.
        if (tracking.size() >= getMaximumTrackingSize()) tracking.remove(0);
        tracking.add(currentLocation);
    }

    private int getMaximumTrackingSize() {
        // The buffer size grows with the allowed accuracy: 30 gives round(10.0) + 2 = 12 fixes,
        // and 0 still keeps 2.
        return ((int) Math.round(getGeoZone().getGeoZoneAccuracyAllowed() / 3.0)) + 2;
    }

    /**
     * A fix counts as gone only if it is outside the polygon by the geodesic test and also more
     * than getGeoZoneAccuracyAllowed() + 1 metres from every edge; for example, with an allowed
     * accuracy of 20 it must be more than 21 m away.
     */
    private boolean hasLeftGeoZone(LatLng pLatLng) {
        Boolean containedInZone = PolyUtil.containsLocation(pLatLng, polygon, true);
        Boolean onEdge = PolyUtil.isLocationOnEdge(pLatLng, polygon, true, getGeoZone().getGeoZoneAccuracyAllowed() + 1);
        // A fix whose latitude or longitude is exactly 0 is never treated as an exit.
        Boolean hasCoordinates = (pLatLng.latitude != 0) && (pLatLng.longitude != 0);

        return !containedInZone && !onEdge && hasCoordinates;
    }

    /**
     * Called only when currentLocation is non-null; the provider name must match exactly.
     */
    private int getProviderOfCurrentLocation() {

        if(currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            return GPS_PROVIDER;
        }
        else if(currentLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            return NETWORK_PROVIDER;
        }
        else if(currentLocation.getProvider().equals(LocationManager.PASSIVE_PROVIDER)){
            return PASSIVE_PROVIDER;
        }
        else {
            return -1;
        }
    }

    /**
     * Days are numbered as Calendar.DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday is 6, and
     * GeoAlertDay.getDay() must use the same scale. A day matches when the manager's current day
     * time lies inside its inclusive from/until range. If several days match, the last one in the
     * list wins, and null means no alert window is open.
     */
    private GeoAlertDay getCurrentGeoAlertDay() {

        int currentDay=Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
        long currentDayMsTime = mGeoZonesManager.getCurrentDayMsTime();
        GeoAlertDay currentGeoAlertDay=null;

        for(GeoAlertDay item: geoAlertDays) {
            if (item.getFromTime() <= currentDayMsTime && currentDayMsTime <= item.getUntilTime()) {
                if(item.getDay() == currentDay) {
                    currentGeoAlertDay = item;
                }
            }
        }

        return currentGeoAlertDay;
    }

    /**
     * Builds one record of 16 semicolon-separated fields: latitude, longitude, rounded accuracy,
     * bearing, speed, mock flag, distance to the previous buffered fix, 1-based position,
     * satellites in fix, hDop, pDop, vDop, idHeight, age of DGPS data, DGPS id, and fix time in
     * ms. There is no trailing separator. A missing distance or satellite count is written as -1,
     * and the other missing extras as N.
     */
    private String getTrackingLocation(Location prevLocation, int i) {
        String trackingData = "";
        trackingData += prevLocation.getLatitude() + ";";
        trackingData += prevLocation.getLongitude() + ";";
        trackingData += Math.round(prevLocation.getAccuracy()) + ";";
        trackingData += prevLocation.getBearing() + ";";
        trackingData += prevLocation.getSpeed() + ";";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 on, the mock flag is written as 1 or 0; older versions write the text
            // false.
            trackingData += ((prevLocation.isFromMockProvider()) ? "1" : "0") + ";";
        }
        else {
            trackingData += "false;";
        }

        // The distance in metres to buffer entry i-1 is written only when i is above 0 and the
        // buffer holds at least two fixes; otherwise -1 is written. For the current fix appended
        // at index tracking.size(), this is its distance to the newest buffered fix.
        if (i>0) {
            if(tracking.size()>=2){
                trackingData += prevLocation.distanceTo((Location)tracking.get(i-1)) + ";";
            }
            else {
                trackingData += "-1;";
            }
        }
        else {
            trackingData += "-1;";
        }

        trackingData += (i+1)+";";

        // satellitesInFix and pDop are put into the extras by the location receiver. The other
        // keys are written only if the Location's extras already hold them.
        if (prevLocation.getExtras().containsKey("satellitesInFix")) {
            trackingData += prevLocation.getExtras().getInt("satellitesInFix") + ";";
        }
        else {
            trackingData += "-1;";
        }

        if (prevLocation.getExtras().containsKey("hDop")) {
            trackingData += prevLocation.getExtras().getString("hDop") + ";";
        }
        else {
            trackingData += "N;";
        }

        if (prevLocation.getExtras().containsKey("pDop")) {
            Log.d(TAG, "------>pDop: " + prevLocation.getExtras().getLong("pDop"));
            trackingData += prevLocation.getExtras().getDouble("pDop") + ";";
            Log.d(TAG, "------>trackingData: " + trackingData);
        }
        else {
            trackingData += "N;";
        }

        if (prevLocation.getExtras().containsKey("vDop")) {
            trackingData += prevLocation.getExtras().getString("vDop") + ";";
        }
        else {
            trackingData += "N;";
        }

        if (prevLocation.getExtras().containsKey("idHeight")) {
            trackingData += prevLocation.getExtras().getString("idHeight") + ";";
        }
        else {
            trackingData += "N;";
        }

        if (prevLocation.getExtras().containsKey("ageOfDgpsData")) {
            trackingData += prevLocation.getExtras().getString("ageOfDgpsData") + ";";
        }
        else {
            trackingData += "N;";
        }

        if (prevLocation.getExtras().containsKey("dgpsId")) {
            trackingData += prevLocation.getExtras().getString("dgpsId") + ";";
        }
        else {
            trackingData += "N;";
        }

        trackingData += prevLocation.getTime();

        return trackingData;
    }

    /**
     * Runs two independent stages: an optional system notification, then, only when an alert day
     * is open now, a PendingGeoEvent sent through the manager. Entry, exit and GPS-disabled events
     * are dropped entirely when their notify flag is off.
     */
    private void processEventOnCurrentLocation(int eventType) {
        Log.d(TAG, "getGeoZoneNotifyEntry: " + getGeoZone().getGeoZoneNotifyEntry());
        Log.d(TAG, "getGeoZoneNotifyExit: " + getGeoZone().getGeoZoneNotifyExit());
        Log.d(TAG, "getGeoZoneNotifyGpsDisable: " + getGeoZone().getGeoZoneNotifyGpsDisable());

        if (eventType == ENTRY_EVENT && !getGeoZone().getGeoZoneNotifyEntry()) {
            return;
        }
        if (eventType == EXIT_EVENT && !getGeoZone().getGeoZoneNotifyExit()) {
            return;
        }
        if (eventType == GPS_DISABLED_EVENT && !getGeoZone().getGeoZoneNotifyGpsDisable()) {
            return;
        }

        //Notification Mobile if enabled
        if (getGeoZone().getGeoZoneNotifyMobile()) {
            // Formatted with the device's default locale and time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String formattedDate = df.format(new Date(System.currentTimeMillis()));

            String notTitle = "Alerta Zona "+getGeoZone().getGeoZoneDescription() + " " + formattedDate;
            String notContent = null;
            boolean openSettings = false;
            int zoneId = geoZone.getGeoZoneId();

            switch (eventType) {
                case ENTRY_EVENT:
                    notContent = "Entró en la zona ";
                    break;
                case EXIT_EVENT:
                    notContent = "Salió de la zona ";
                    break;
                case GPS_DISABLED_EVENT:
                    notTitle = "Alerta";
                    notContent = "Debe activar el GPS por satélites";
                    // GPS alerts use the shared id and carry a settings link instead of using the
                    // zone id, so tapping one opens the location settings.
                    zoneId = GPS_DISABLED_NOTIFICATION_ID;
                    openSettings = true;
                    break;
                case GPS_ENABLED_EVENT:
                    notTitle = "Alerta";
                    zoneId = GPS_DISABLED_NOTIFICATION_ID;
                    break;
                default:
                    break;
            }
            // Cancels any earlier notification with the same id before posting, so each zone shows
            // only its current alert. For GPS_ENABLED_EVENT only this cancel runs, which removes
            // the GPS-disabled alert.
            this.closeUserNotification(zoneId);
            if (eventType != GPS_ENABLED_EVENT){
                this.notifyToUser(notTitle, notContent, openSettings, zoneId, true);
            }
        }

        //GPS Event
        GeoAlertDay currentGeoAlertDay = getCurrentGeoAlertDay();

        // Without an open alert day nothing is sent and the buffer is not cleared.
        if (currentGeoAlertDay != null) {

            String trackingData = "";
            // Joins the buffered fixes with | and numbers them from 1 in order; a trailing |
            // follows a non-empty buffer.
            for (int i=0; i<tracking.size(); i++){
                Location prevLocation = (Location)tracking.get(i);

                if(i > 0) {
                    trackingData += "|";
                }
                trackingData += getTrackingLocation(prevLocation, i);
            }

            if(tracking.size()>0) {
                trackingData += "|";
            }

            // Entry and exit events append currentLocation as the last record, numbered
            // tracking.size() + 1. For example, two buffered fixes give records 1 and 2, and then
            // the current fix as record 3. GPS events send only the buffer, so their string ends
            // with | whenever the buffer is non-empty.
            if (eventType == ENTRY_EVENT || eventType == EXIT_EVENT) {
                int indexAux;
                if(tracking.size()!=0) {
                    indexAux =  tracking.size();
                }
                else {
                    indexAux = 0;
                }
                trackingData += getTrackingLocation(currentLocation, indexAux);
            }

            PendingGeoEvent pendingGeoEvent;

            // A GPS event before any accepted fix has no location, so provider, coordinates,
            // accuracy, altitude, bearing, speed and zone distance are all sent as 0.
            if( (eventType == GPS_DISABLED_EVENT || eventType == GPS_ENABLED_EVENT) && currentLocation == null) {
                pendingGeoEvent = new PendingGeoEvent(-1, _db.getCurrentUser().getCompanyCode(), _db.getCurrentUser().getCode(), eventType, 0, 0, 0,
                        0, 0, -10, 0, 0,
                        this.getBatteryLevel(), new Date(System.currentTimeMillis()), currentGeoAlertDay.getId(), this.deviceId, _db.getCurrentUser().getAppVersion(),
                        0, isMockSettingsON(),trackingData);
            }
            else {
                // Otherwise every value comes from currentLocation, including its distance in
                // metres to the nearest polygon edge. A GPS event that comes after an accepted fix
                // therefore still reports that last accepted position.
                pendingGeoEvent = new PendingGeoEvent(-1, _db.getCurrentUser().getCompanyCode(), _db.getCurrentUser().getCode(), eventType, getProviderOfCurrentLocation(), currentLocation.getLatitude(), currentLocation.getLongitude(), Math.round(currentLocation.getAccuracy()),
                        currentLocation.getAltitude(), -1, currentLocation.getBearing(), currentLocation.getSpeed(),
                        this.getBatteryLevel(), new Date(System.currentTimeMillis()),
                        currentGeoAlertDay.getId(), this.deviceId, _db.getCurrentUser().getAppVersion(),
                        getCurrentDistanceToZone(),isMockSettingsON(),trackingData);

            }
            // Clearing happens only on this path. While no alert day is open, the buffer keeps
            // rolling up to its cap, and those fixes go into the next event that is sent.
            tracking.removeAllElements();
            final ActiveGeoZone me = this;
            this.mGeoZonesManager.sendEvent(pendingGeoEvent, new MyCallback() {
                @Override
                public void call(boolean sent, boolean stopped) {
                    Log.d(TAG, "sendEvent retorna al ser llamado desde ActiveGeoZone: " + sent);
                    // The sent flag is only logged; only a stopped answer from the manager leads
                    // to processStopGeoZonesDueToMultipleDevices.
                    if(stopped) {
                        me.processStopGeoZonesDueToMultipleDevices();
                    }
                }
                @Override
                public void call(boolean sent) {}
            });
        }
    }

    /**
     * Sends the action STOP_GEOZONES with the stopGeoZonesMD extra set to true to MyService,
     * addressed by explicit component.
     */
    private void processStopGeoZonesDueToMultipleDevices() {
        Intent intent = new Intent("STOP_GEOZONES");
        ComponentName componentName = new ComponentName(this.backgroundContext.getPackageName(), MyService.class.getName());
        intent.putExtra("stopGeoZonesMD", true);

        // From API 26, a background app must use startForegroundService to start a service, and
        // that service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.backgroundContext.startForegroundService(intent.setComponent(componentName));
        }
        else {
            this.backgroundContext.startService(intent.setComponent(componentName));
        }
    }


    // Finish Location is the new Location to be validated.
    // CurrentLocation is the last accepted location; if there is none, the zone's last valid location is used.
    protected boolean isBetterLocation(Location finishLocation, Location currentLocation) {

        // With no accepted fix yet, this instance first falls back on the zone's stored last valid
        // location. Only if none exists is the new fix judged on its own: by accuracy, and also by
        // satellites while the zone is marked inside.
        if (currentLocation == null) {

            Location lastValidLocation = geoZone.getLastValidLocation();

            if(lastValidLocation != null) {
                currentLocation = lastValidLocation;
            }
            else {
                if(getGeoZone().isWithin()){
                    // Start location accuracy must be within the allowed accuracy to continue
                    if((finishLocation.getAccuracy() <= getGeoZone().getGeoZoneLocationAccuracyAllowed()) && hasLocationValidSatellites(finishLocation)){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else {
                    // Start location accuracy must be within the allowed accuracy to continue
                    if((finishLocation.getAccuracy() <= getGeoZone().getGeoZoneLocationAccuracyAllowed())){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
        }

        // Check whether the new location fix is newer
        long timeDelta = finishLocation.getTime() - currentLocation.getTime();
        // Fix times are compared in ms, so a fix with an equal or older time is rejected. The
        // satellite check applies only while the zone is marked inside, so every fix that can
        // trigger an exit must meet the zone's satellite and pDop limits.
        boolean isNewer = timeDelta > 0;

        if(getGeoZone().isWithin()){
            return isNewer && !hasLocationJump(currentLocation, finishLocation) && (finishLocation.distanceTo(currentLocation) >= MIN_DISPLACEMENT_DISTANCE) && hasLocationValidSatellites(finishLocation);
        }
        else {
            return isNewer && !hasLocationJump(currentLocation, finishLocation) && (finishLocation.distanceTo(currentLocation) >= MIN_DISPLACEMENT_DISTANCE);
        }
    }

    private boolean hasLocationPassedBasicValidations(Location finishLocation, Location currentLocation){
        return !hasLocationJump(finishLocation, currentLocation) &&  (currentLocation.distanceTo(finishLocation) >= MIN_DISPLACEMENT_DISTANCE) && hasLocationValidSatellites(currentLocation);
    }

    /**
     * Missing extras default to 0 satellites and a pDop of 10000000000.0. Example with limits of 4
     * satellites and pDop 6: 5 satellites with pDop 2.3 pass, while 5 satellites with pDop 6.0
     * fail, because the pDop comparison is strict.
     */
    private boolean hasLocationValidSatellites(Location finishLocation){
        int satellitesInFix = 0;
        double currentPDop = 10000000000.0;

        if(finishLocation.getExtras().containsKey("satellitesInFix")){
            satellitesInFix = finishLocation.getExtras().getInt("satellitesInFix");
        }

        if(finishLocation.getExtras().containsKey("pDop")) {
            currentPDop = finishLocation.getExtras().getDouble("pDop", 10000000000.0);
        }

        Log.d(TAG, "satellitesInFix: " + satellitesInFix + " MIN: " + getGeoZone().getMinSatellitesAmount());
        Log.d(TAG, "pDop: " + currentPDop + " MIN: " + getGeoZone().getMinPdop());

        return ((satellitesInFix >= getGeoZone().getMinSatellitesAmount()) && (currentPDop < getGeoZone().getMinPdop()));
    }

    /**
     * A fix less accurate than the allowed accuracy counts as a jump whatever the distance.
     * Otherwise the speed limit depends on distance: above 195 km the move must exceed 13 km/min
     * to be a jump, and below it 2 km/min. For example, 10 km in 4 min is 2.5 km/min and counts as
     * a jump, while 300 km in 30 min is 10 km/min and does not.
     */
    private boolean hasLocationJump(Location currentLocation, Location finishLocation){
        double distance = getDistanceFromLatLonInKm(currentLocation.getLatitude(), currentLocation.getLongitude(), finishLocation.getLatitude(), finishLocation.getLongitude());

        double avSpeed = getAvSpeed(currentLocation, finishLocation, currentLocation.getTime());

        Log.d(TAG, "----------------hasLocationJump---------------");
        Log.d(TAG, "finishLocation Accuracy: " + finishLocation.getAccuracy());
        Log.d(TAG, "finishLocation Accuracy Allowed: " + getGeoZone().getGeoZoneLocationAccuracyAllowed());
        Log.d(TAG, "distance: " + distance);
        Log.d(TAG, "avSpeed: " + avSpeed);
        Log.d(TAG, "----------------------------------------------");

        if (finishLocation.getAccuracy() > getGeoZone().getGeoZoneLocationAccuracyAllowed()) {
            return true;
        }

        if(distance > MIN_AIRPLANE_DISTANCE){
            return (avSpeed > AV_AIRPLANE_SPEED);
        }

        return (avSpeed > AV_CAR_SPEED);
    }

    /**
     * Returns km per minute, not km/h. The time base is lastKnowTime, which hasLocationJump takes
     * from currentLocation, so distance and time run from the same accepted fix. For example, 3 km
     * over 1.5 min gives 2, which is not above AV_CAR_SPEED. A zero gap gives Infinity, or NaN when
     * the distance is also zero, and NaN never counts as a jump.
     */
    private double getAvSpeed(Location currentLocation, Location finishLocation, long lastKnowTime){
        double distance = getDistanceFromLatLonInKm(currentLocation.getLatitude(), currentLocation.getLongitude(), finishLocation.getLatitude(), finishLocation.getLongitude());//km

        // Any value at or below -1 falls back to currentLocation's own time.
        lastKnowTime = (lastKnowTime <= -1) ? currentLocation.getTime() : lastKnowTime;
        double timeDiff = finishLocation.getTime() - lastKnowTime; //milisegundos
        double timeDiffSeconds = timeDiff / 1000; //segundos
        double timeDiffMinutes = timeDiffSeconds / 60; //minutos

        Log.d(TAG, "distance: " + distance);
        Log.d(TAG, "timeDiff: " + timeDiff);
        Log.d(TAG, "timeDiffSeconds: " + timeDiffSeconds);
        Log.d(TAG, "timeDiffMinutes: " + timeDiffMinutes);
        return (distance / timeDiffMinutes);
    }


    /**
     * Haversine great-circle distance on a sphere of radius 6371 km; for example, two points one
     * degree of latitude apart on the same meridian are about 111.2 km apart.
     */
    private double getDistanceFromLatLonInKm(double lat1,double lon1,double lat2,double lon2) {
        double R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2-lat1);  // deg2rad below
        double dLon = deg2rad(lon2-lon1);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c; // Distance in km
    }

    private double deg2rad(double deg) {
        return (float)(deg * (Math.PI / 180));
    }

    /**
     * Distance in metres from the accepted fix to the nearest polygon edge, including the closing
     * edge from the last vertex back to the first. It is measured to the border even when the fix
     * is inside. PolyUtil.distanceToLine returns metres, which are divided by 1000 for the
     * comparison and multiplied back at the end. An empty polygon leaves the start value and
     * returns 90000000000.
     */
    private double getCurrentDistanceToZone(){
        double distance = 90000000;
        double currentDistance;
        LatLng point = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        for(int i=0; i<polygon.size(); i++){

            currentDistance = (i==polygon.size()-1) ?
                    (PolyUtil.distanceToLine(point, polygon.get(i), polygon.get(0))/1000)
                    : (PolyUtil.distanceToLine(point, polygon.get(i), polygon.get(i+1))/1000);

            if(currentDistance < distance) {
                distance = currentDistance;
            }
        }
        return distance * 1000;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Below Honeycomb the compat builder is used; otherwise the platform Notification.Builder.
     */
    public void notifyToUser(String notTitle, String notContent, boolean openSettings, int zoneId, boolean sound){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            this.notifyToUserOldDevice(notTitle, notContent, openSettings, zoneId, sound);
        }
        else {
            this.notifyToUserNewDevice(notTitle, notContent, openSettings, zoneId, sound);
        }
    }

    /**
     * The builder, sound, light colour and optional location-settings intent are created when
     * mBuilder or mNotificationManager is still null. Each call then posts under zoneId, which
     * replaces any notification already shown with that id.
     */
    private void notifyToUserOldDevice(String notTitle, String notContent, boolean openSettings, int zoneId, boolean sound){
        try {
            if (mBuilder == null || mNotificationManager == null) {
                Uri uri = Uri.parse("android.resource://" + this.backgroundContext.getPackageName() + "/" + R.raw.menshone);

                mBuilder =
                        new NotificationCompat.Builder(this.backgroundContext)
                                .setSmallIcon(R.drawable.ic_alert_rsales)
                                .setContentTitle(notTitle)
                                .setContentText(notContent)
                                .setLights(Color.rgb(250, 122, 9), 3000, 1000);

                if (sound) {
                    mBuilder.setSound(uri);
                }

                // Tapping the notification opens the system location settings. FLAG_UPDATE_CURRENT
                // updates an existing matching PendingIntent with request code 0 instead of
                // creating another one.
                if (openSettings) {
                    Intent notificationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    PendingIntent mypendingIntent = PendingIntent.getActivity(this.backgroundContext, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(mypendingIntent);

                }
                mNotificationManager = (NotificationManager)this.backgroundContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotificationManager.notify(zoneId, mBuilder.build());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Later calls reuse the first builder and change only the title and text, so the sound of the
     * first call stays in effect. A call that opens the location settings builds a new builder,
     * and a reused one drops that settings intent.
     */
    private void notifyToUserNewDevice(String notTitle, String notContent, boolean openSettings, int zoneId, boolean sound){
        try {
            if (newMBuilder != null && mNotificationManager != null && !openSettings) {

                newMBuilder.setContentTitle(notTitle);
                newMBuilder.setContentText(notContent);
                newMBuilder.setContentIntent(null);

            }
            else {
                // The sound comes from the app's raw resource through an android.resource URI
                // built from the package name.
                Uri uri = Uri.parse("android.resource://" + this.backgroundContext.getPackageName() + "/" + R.raw.menshone);


                newMBuilder = new Notification.Builder(this.backgroundContext)
                        .setSmallIcon(R.drawable.ic_alert_rsales)
                        .setContentTitle(notTitle)
                        .setContentText(notContent)
                        .setLights(Color.rgb(250, 122, 9), 3000, 1000);

                if (sound) {
                    newMBuilder.setSound(uri);
                }

                // setColor needs API 21, so it is applied only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    newMBuilder.setColor(Color.rgb(52,152,219));
                }

                if (openSettings) {
                    Intent notificationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    int flags;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_IMMUTABLE; //As of Android 12, explicitly declare the mutability requirements of a PendingIntent when you create it.
                    }
                    else {
                        flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    }

                    PendingIntent mypendingIntent = PendingIntent.getActivity(this.backgroundContext, 0, notificationIntent, flags);

                    newMBuilder.setContentIntent(mypendingIntent);

                }
                mNotificationManager = (NotificationManager)this.backgroundContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // From API 26 a notification without a channel is not shown. The channel's sound
                // and lights take effect only when it is first created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // IMPORTANCE_HIGH lets the alert make a sound and appear on screen as a
                    // heads-up notification.
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Zonas de influencia", NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.rgb(250, 122, 9));
                    if (sound) {
                        mChannel.setSound(uri, null);
                    }
                    newMBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
            // Posting under zoneId replaces any notification already shown with the same id.
            mNotificationManager.notify(zoneId, newMBuilder.build());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until this instance has obtained the notification manager by posting at least
     * once. The id is either the zone id or the shared GPS id.
     */
    private void closeUserNotification(int zoneId){
        try {
            if (mNotificationManager != null) {
                this.mNotificationManager.cancel(zoneId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every notification the app has posted, not only this zone's. The broadcast receivers
     * stay registered; cancel() is what unregisters them.
     */
    public void stopMyListeners() {
        try {
            if (mNotificationManager != null) {
                this.mNotificationManager.cancelAll();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //PING section
    public void ping(){
        sendPing();
    }

    /**
     * unixTime is in seconds, as returned in next_ping_time, so it is multiplied by 1000 to get
     * the ms that Date expects. The saved value becomes the time field of the next ping.
     */
    private void pong(long unixTime) {
        Date nextPingAt = new Date(unixTime*1000);
        Log.d(TAG, "new nextPingAt: " + nextPingAt);
        getGeoZone().setGeoZoneNextPingAt(nextPingAt);
        getGeoZone().saveBase(_db, false);
    }

    /**
     * Runs the HTTP post on a new thread so the caller does not wait on the network. The thread
     * prepares a Looper but never starts the loop, so it ends after one request.
     */
    public void sendPing() {
        final ActiveGeoZone me = this;
        new Thread(
            new Runnable() {
                public void run() {
                    Looper.prepare();
                    Log.d(TAG, "++++++ PING GeoZone " + getGeoZone().getGeoZoneId() + "+++++++");

                    CurrentUser user = me._db.getCurrentUser();

                    String responseMessage = "";

                    try {

                        String pingUrl = user.getRsalesForceHost() + PING_SERVICE_URL;

                        ConexionHttp conn = new ConexionHttp(pingUrl);
                        // Without an accepted fix, the coordinates are sent as 0.
                        String lat = "0";
                        String lng = "0";

                        if (me.currentLocation != null)
                        {
                            lat = Double.toString(me.currentLocation.getLatitude());
                            lng = Double.toString(me.currentLocation.getLongitude());
                        }

                        String nextPingAt = "";

                        // The time field stays empty while the stored next ping time equals the
                        // zone's from date; otherwise it carries that time in seconds.
                        if(getGeoZone().getGeoZoneNextPingAt().getTime() == getGeoZone().getGeoZoneFromDate().getTime()) {
                            nextPingAt = "";
                        }
                        else {
                            nextPingAt = Long.toString(getGeoZone().getGeoZoneNextPingAt().getTime()/1000);
                        }

                        // Parallel arrays: strings[i] is the form field name for values[i], so
                        // both must keep the same order and a length of 9.
                        String[] strings = new String[9];
                        String[] values = new String[9];
                        strings[0] = "company_code";
                        strings[1] = "user_code";
                        strings[2] = "password";
                        strings[3] = "imei";
                        strings[4] = "latitude";
                        strings[5] = "longitude";
                        strings[6] = "battery";
                        strings[7] = "time";
                        strings[8] = "alert_id";
                        values[0] = user.getCompanyCode();
                        values[1] = user.getCode();
                        values[2] = user.getPassword();
                        values[3] = me.deviceId;
                        values[4] = lat;
                        values[5] = lng;
                        values[6] = Float.toString(me.getBatteryLevel());
                        values[7] = nextPingAt;
                        values[8] = Integer.toString(getGeoZone().getGeoZoneAlertId());

                        // A null response, a parse error, or success false leaves the stored next
                        // ping time unchanged; only a successful answer calls pong.
                        responseMessage = conn.conexionPOST(strings, values, false);
                        if (responseMessage != null) {
                            try {
                                JSONObject json = new JSONObject(responseMessage);
                                boolean pingResult = json.getBoolean("success");
                                if (pingResult) {
                                    me.pong(json.getLong("next_ping_time"));
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        Log.d(TAG, "RESPUESTA PING GeoZone " + getGeoZone().getGeoZoneId() + "-----> " + responseMessage);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        ).start();
    }
}
