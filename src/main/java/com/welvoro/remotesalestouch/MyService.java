/*
 * Runs a foreground background service that, while the local database holds a current user, keeps
 * GPS tracking, geo-zones and geofences in step with that user's settings. Start requests pass
 * from onStartCommand or onStart into handleStart. The first request in an instance puts the
 * service in the foreground, opens the database, runs initMe and reports a boot or restart; later
 * requests act on the first boolean extra that is set. setConfig stores a user built from JSON and
 * re-applies all three features, and getConfig exports the stored user. The managers are created
 * lazily by accessor methods and shared by every path.
 */
package com.welvoro.remotesalestouch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;
import com.welvoro.activeGps.ActiveGpsAlarmManagerBroadcastReceiver;
import com.welvoro.activeGps.ActiveGpsManager;
import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.geofences.GeofenceManager;
import com.welvoro.geofences.RsalesGeofence;
import com.welvoro.geozones.GeoZonesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MyService extends BackgroundService {

    private static final String TAG = MyService.class.getSimpleName();
    /**
     * Channel used for the foreground notification; getNotification creates it on Android 8 and
     * later and passes it to the builder on every version.
     */
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.welvoro.remotesalestouch.2";
    /**
     * Older channel id that getNotification deletes on each call, so only the current channel
     * stays registered.
     */
    private static final String OLD_NOTIFICATION_CHANNEL_ID_SERVICE = "com.welvoro.remotesalestouch";
    /**
     * Guards the one-time setup in handleStart; it is set before that setup runs and is never
     * cleared in this class, so later starts in the same instance only dispatch on extras.
     */
    private boolean isForegroundStarted = false;
    /**
     * Time of the last full initMe run in epoch milliseconds; -1 means it has not run yet, so the
     * first 10-second throttle check always passes.
     */
    long lastInitMeExecutionAtMS = -1;

    public MyService() {

    }

    /**
     * Shared database handle; getDb returns this same object, every manager is built with it, and
     * handleStart opens it on the first start.
     */
    private DatabaseHandler mDb = DatabaseHandler.getInstance(this);

    private ActiveGpsManager mActiveGpsManager;
    private GeoZonesManager mGeoZonesManager;
    private GeofenceManager mGeofenceManager;
    private com.welvoro.mails.MailManager mMailManager;
    private com.welvoro.managements.CMHManager mCMHManager;

    /**
     * Action code that makeWork uses to look up a notification in the database.
     */
    private final int UPDATE_SESSION_ACTION_CODE = 2004;

    /**
     * Checks GPS state on each alarm tick and returns a JSON object holding only a timestamped
     * "Message". Nothing happens unless a current user is stored, because the branches below read
     * that user.
     */
    @SuppressWarnings("unused")
    protected JSONObject doNewWork() {
        String serviceParam = "******MyService doNewWork method****** " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
        JSONObject serviceResult = new JSONObject();

        try {
            serviceResult.put("Message", serviceParam);


            Log.d(TAG, serviceParam);
            Log.d(TAG, "CurrentUser Amount: " + this.mDb.getCurrentUserCount());
            if (this.mDb.getCurrentUserCount() > 0) {
                Log.d(TAG, "---ESTA GPS ACTIVO----> " + activeGpsManager().isGpsEnabled());
                Log.d(TAG, "---SE PUEDE ACTIVAR GPS---->" + activeGpsManager().canEnableGps());

                // At most one branch runs. GPS is on but may not be enabled now: turn it off. GPS
                // is off, the user wants it and it may run: start it without forcing. GPS is on,
                // wanted and allowed, but the last alarm run is older than the frequency plus
                // 300000 ms: restart it with true. Example: frequency 60000, last run 10:00:00,
                // now 10:06:01 gives 361000 > 360000, so the third branch runs.
                if (activeGpsManager().isGpsEnabled()
                        && !activeGpsManager().canEnableGps()) {
                    activeGpsManager().disableGps();
                } else if (!activeGpsManager().isGpsEnabled()
                        && mDb.getCurrentUser().isActiveGps()
                        && activeGpsManager().canEnableGps()) {
                    // Passes false, unlike the stalled case below, which passes true.
                    activeGpsManager().enableGps(false);
                } else if (activeGpsManager().isGpsEnabled()
                        && mDb.getCurrentUser().isActiveGps()
                        && activeGpsManager().canEnableGps()
                        && ActiveGpsTwoUtils.getMillisecondsFromFormatedDate(
                        ActiveGpsTwoUtils.getFormattedDate(new Date(System.currentTimeMillis()))) - ActiveGpsAlarmManagerBroadcastReceiver.lastExecuteTime
                        > mDb.getCurrentUser().getGpsFrequency() + 300000) {
                    // Passes true to restart tracking that has stopped reporting for more than
                    // five minutes past its frequency.
                    activeGpsManager().enableGps(true);
                }

                if (activeGpsManager().isGpsEnabled()
                        && mDb.getCurrentUser().isActiveGps()
                ) {

                    // The manager's own flag can be on while the system GPS provider is off; in
                    // that case the user is prompted so fixes can arrive again.
                    final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        activeGpsManager().notifyToUser();
                    }


                }
            }

            // This message is logged whether or not a current user exists.
            Log.d(TAG, "Trato de enviar pendientes");
        } catch (JSONException e) {

            Log.d(TAG, "Error en doWork put Message. Detalle: " + e.getMessage());

            e.printStackTrace();
        }

        return serviceResult;
    }


    /**
     * Only logs a timestamp and returns an empty JSON object; the periodic checks run in
     * doNewWork, which handleStart calls when the "doMyServiceWork" extra is set.
     */
    @SuppressWarnings("unused")
    protected JSONObject doWork() {

        String serviceParam = "******MyService doWork method, el timer esta vivo nooooo ****** " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        JSONObject serviceResult = new JSONObject();

        Log.d(TAG, serviceParam);

        return serviceResult;
    }


    /**
     * Sends one location when a current user exists, the GPS manager is enabled and the user has
     * active GPS; handleStart calls it for the "doActiveGpsWork" extra.
     */
    public void makeWork() {

        // This local shadows the field but getDb returns the same handle.
        DatabaseHandler mDb = this.getDb();
        mDb.getNotificationByActionCode(UPDATE_SESSION_ACTION_CODE);

        // getCurrentUser is read only after the count check, so a missing user skips the whole
        // send.
        if (mDb.getCurrentUserCount() > 0) {

            if (activeGpsManager().isGpsEnabled()
                    && mDb.getCurrentUser().isActiveGps()) {

                String serviceParam = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
                Log.d(TAG, "makeWork: " + serviceParam);

                // Uses the field directly; the activeGpsManager() call in the condition above has
                // already created it, so it is not null here.
                this.mActiveGpsManager.sendLocation();
            }

        }
    }


    /**
     * Only logs; database, foreground state and managers are set up later in handleStart.
     */
    @Override
    public void onCreate() {
        Log.i("+++++++++" + TAG, "1. Service creating on MyService: " + new Date());
    }


    /**
     * A STOP_SERVICE action goes into the foreground and then stops, returning START_NOT_STICKY so
     * the system does not recreate the service. Any other start goes through handleStart and
     * returns START_STICKY, so the system may restart the service with a null intent, which
     * handleStart treats as a restart.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i("+++++++++" + TAG, "2. onStartCommand Received start id " + startId + ": " + intent);

        // A null intent gives an empty action, which never matches the stop action.
        String action = intent != null ? intent.getAction() : "";
        // Stays "N" when no user is stored; the value is only logged.
        String activeGpsConfig = "N";
        if (this.getDb().getCurrentUser() != null) {
            activeGpsConfig = this.getDb().getCurrentUser(true).isActiveGpsString();
        }

        Log.i("+++++++++" + TAG, "activeGpsConfig: " + activeGpsConfig);

        if ("com.welvoro.remotesalestouch.STOP_SERVICE".equals(action)) {
            // Calls startForeground before stopSelf so a pending foreground start request is met
            // before the service ends.
            this.startForeground(1, getNotification());
            this.stopSelf();
            return START_NOT_STICKY;
        }

        handleStart(intent, startId);

        return START_STICKY;
    }


    /**
     * Unlike onStartCommand, runs handleStart before checking for the stop action, so a stop
     * intent still goes through the start handling first.
     */
    public void onStart(Intent intent, int startId) {

        Log.i("+++++++++" + TAG, "2. onStart Received start id " + startId + ": " + intent);

        handleStart(intent, startId);

        String action = intent != null ? intent.getAction() : "";
        String activeGpsConfig = this.getDb().getCurrentUser(true).isActiveGpsString();

        Log.i("+++++++++" + TAG, "activeGpsConfig: " + activeGpsConfig);

        if ("com.welvoro.remotesalestouch.STOP_SERVICE".equals(action)) {
            this.startForeground(1, getNotification());
            this.stopSelf();
        }
    }

    /**
     * Takes one of two paths. The first start in an instance performs one-time setup and reports
     * boot or restart. Later starts need non-null extras without isNotification=true, then act on
     * the first flag found true in a fixed order. A flag that is present but false falls through
     * to the next one.
     */
    private void handleStart(Intent intent, int startId) {
        Log.i("+++++++++" + TAG, "3. handleStart Received start id " + startId + ": " + intent +
                " this.isForegroundStarted--> " + this.isForegroundStarted);

        // The flag is set first, so a second start that arrives while setup runs takes the
        // dispatch path instead of repeating setup.
        if (!this.isForegroundStarted) {
            this.isForegroundStarted = true;
            this.stopTimerTask();
            this.mDb.openDb();
            // Enters the foreground with notification id 1, the same id used on the stop path, so
            // both share one ongoing notification.
            this.startForeground(1, getNotification());
            this.initMe(true);


            // A non-null intent without isRestarted=true is a normal or boot start and reports a
            // turn-on only if isBooting is true. A null intent, which a sticky restart delivers,
            // or isRestarted=true reports a service restart instead.
            if (intent != null
                    && (intent.getExtras() == null || !intent.getExtras().containsKey("isRestarted") || !intent.getExtras().getBoolean("isRestarted"))
            ) {
                if (intent.getExtras() != null && intent.getExtras().containsKey("isBooting")
                        && intent.getExtras().getBoolean("isBooting")) {

                    activeGpsManager().sendDeviceTurnOn();

                }

            } else {
                activeGpsManager().sendServiceRestarted();
            }

            // Syncs geofences with the stored user's remoteness-alert setting on the first start;
            // without a stored user they are left as they are.
            if (this.getDb().getCurrentUser() != null) {
                if (this.getDb().getCurrentUser().isActiveAlertOfRemoteness()) {
                    geofenceManager().enableActiveGeofences();
                } else {
                    geofenceManager().removeActiveGeofences();
                }
            }

        } else if (intent != null
                && (intent.getExtras() != null && (!intent.getExtras().containsKey("isNotification") || !intent.getExtras().getBoolean("isNotification")))
        ) {
            // Order matters: with extras {isBooting:true, doActiveGpsWork:true} only the turn-on
            // report runs, because isBooting is checked first. The changeNetwork case only logs.
            if (intent.getExtras().containsKey("isShutdown")
                    && intent.getExtras().getBoolean("isShutdown")
            ) {
                Log.i(TAG, "ESTA VUELTA SE APAGO");
                activeGpsManager().sendDeviceTurnOff();
            } else if (intent.getExtras().containsKey("changeNetwork")
                    && intent.getExtras().getBoolean("changeNetwork")
            ) {
                Log.i(TAG, "NETWORK STATUS CHANGED");
            } else if (intent.getExtras().containsKey("isBooting")
                    && intent.getExtras().getBoolean("isBooting")
            ) {
                Log.i(TAG, "ESTA VUELTA SE PRENDIO");
                activeGpsManager().sendDeviceTurnOn();
            } else if (intent.getExtras().containsKey("doActiveGpsWork")
                    && intent.getExtras().getBoolean("doActiveGpsWork")
            ) {

                Log.i(TAG, "ALARMA DE TRABAJO GPS");
                this.makeWork();

            } else if (intent.getExtras().containsKey("doMyServiceWork")
                    && intent.getExtras().getBoolean("doMyServiceWork")
            ) {

                Log.i(TAG, "ALARMA DE MY SERVICE");
                this.doNewWork();

            } else if (intent.getExtras().containsKey("stopGeoZonesMD")
                    && intent.getExtras().getBoolean("stopGeoZonesMD")
            ) {
                Log.i(TAG, "LLAMA PARA DETENER GEOZONES POR MULTIPLES DEVICES");
                geoZonesManager().stopGeoZonesDueToMultipleDevices();
            } else if (intent.getExtras().containsKey("doActiveAlarmGeofence")
                    && intent.getExtras().getBoolean("doActiveAlarmGeofence")
            ) {
                Log.i(TAG, "LLAMA PARA ACTIVAR ALERTA DE ALEJAMIENTO");
                // A code that is missing or unknown gives no geofence from the database, and then
                // nothing is enabled or notified.
                String geofenceCode = intent.getExtras().getString("geofenceCode");
                RsalesGeofence rsalesGeofence = this.mDb.getGeofenceByCode(geofenceCode);

                if (rsalesGeofence != null) {
                    geofenceManager().enableAlarmNotification(rsalesGeofence);
                    geofenceManager().notifyToUserNewDevice();
                }
            } else if (intent.getExtras().containsKey("stopAlarmGeofence")
                    && intent.getExtras().getBoolean("stopAlarmGeofence")
            ) {
                Log.i(TAG, "LLAMA PARA DETENER ALERTA DE ALEJAMIENTO");
                String geofenceCode = intent.getExtras().getString("geofenceCode");
                RsalesGeofence rsalesGeofence = this.mDb.getGeofenceByCode(geofenceCode);

                // Stopping the alarm also needs a geofence stored under the given code; otherwise
                // the request is ignored.
                if (rsalesGeofence != null) {
                    geofenceManager().stopAlarmNotification(rsalesGeofence);
                }

            } else if (intent.getExtras().containsKey("doActiveGeofence")
                    && intent.getExtras().getBoolean("doActiveGeofence")
            ) {
                Log.i(TAG, "LLAMA PARA ALERTAR QUE ESTA LEJOS DEL CLIENTE");
                geofenceManager().notifyToUserNewDevice();
            }
        }
    }

    /**
     * Builds the ongoing notification shown while the service is in the foreground; it is rebuilt
     * each time startForeground is called.
     */
    private Notification getNotification() {

        {
            final String title = "R-Sales";
            final String message = "Sistema R-Sales en ejecución";

            // On Android 8 and later the channel, not setSound, decides whether sound plays, and
            // an IMPORTANCE_LOW channel plays none.
            Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +
                    R.raw.notification_sound);

            Notification notif;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                final NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationChannel channel =
                        new NotificationChannel(
                                NOTIFICATION_CHANNEL_ID_SERVICE,
                                "App Service",
                                NotificationManager.IMPORTANCE_LOW
                        );
                // Deleting the old channel may throw on some devices; the error is printed and
                // channel creation goes on.
                try {
                    notificationManager.deleteNotificationChannel(OLD_NOTIFICATION_CHANNEL_ID_SERVICE);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // Creating a channel with an id that already exists does not reset its importance,
                // so a user's changes to this channel are kept across calls.
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE);

                notif = b.setSmallIcon(R.drawable.ic_alert_rsales)
                        .setSound(soundUri)
                        .setContentTitle(title)
                        .setContentText(message)
                        .build();
            } else {
                try {
                    // Below Android 8 NotificationCompat ignores the channel id, so the same
                    // builder call works on older versions.
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE);
                    notif = b.setSmallIcon(R.drawable.ic_alert_rsales)
                            .setSound(soundUri)
                            .setContentTitle(title)
                            .setContentText(message).build();
                } catch (Exception err) {
                    // If the builder throws, a bare Notification with no sound is returned, so
                    // startForeground still gets a non-null notification.
                    notif = new Notification();
                    try {
                        //noinspection deprecation
                        notif.sound = null;
                    } catch (Exception err1) {
                        err1.printStackTrace();
                    }
                    err.printStackTrace();
                }
            }
            return notif;
        }

    }

    /**
     * Refreshes device identifiers on every call, then does the rest at most once per 10 seconds.
     * Example: last run at 1000000 ms and now 1009000 ms gives 1000000 >= 999000, so it returns
     * early. setConfig's initMe(false) right after the first start's initMe(true) is therefore
     * skipped.
     */
    private void initMe(boolean isStartService) {
        initDeviceId();

        if (lastInitMeExecutionAtMS >= System.currentTimeMillis() - 10 * 1000) {
            return;
        }
        lastInitMeExecutionAtMS = System.currentTimeMillis();

        Log.d("+++++++++" + TAG, "4. LLama a initMe on MyService");

        try {
            // "N" defaults apply when no user is stored, so neither GPS condition below matches.
            String activeGpsValue = "N";
            String onSessionValue = "N";
            if (getDb().getCurrentUserCount() > 0) {
                Log.d(TAG, "Existe un current user");
                activeGpsValue = getDb().getCurrentUser().isActiveGpsString();
                onSessionValue = getDb().getCurrentUser().getOnSession();
            }
            // GPS is started here only when the manager does not yet exist. The accessor call
            // creates it, so later initMe calls skip this block. Mode "Z" starts GPS whatever the
            // session state, and mode "Y" needs onSession "Y".
            if (mActiveGpsManager == null) {
                Log.d(TAG, "mActiveGpsManager Era nulo");

                activeGpsManager();

                if ((activeGpsValue.equals("Z")) ||
                        (activeGpsValue.equals("Y") && onSessionValue.equals("Y"))) {
                    Log.d(TAG, "activara GPS Activo desde initMe");
                    Log.d(TAG, "isActiveGps" + getDb().getCurrentUser().isActiveGps());
                    Log.d(TAG, "isOnSession" + getDb().getCurrentUser().getOnSession().equals("Y"));
                    if (activeGpsManager().canEnableGps()) {
                        mActiveGpsManager.enableGps(isStartService);
                    }
                }
            }

            // Geo-zones are enabled only when their alarm is not already running and the stored
            // user has them turned on.
            if (!geoZonesManager().isAlarmEnable() && getDb().getCurrentUserCount() > 0 && getDb().getCurrentUser().isActiveGeoZones()) {
                geoZonesManager().enableActiveGeoZones();
            }

            // A service start always reschedules the repeating alarm; a config call does so only
            // when the alarm is missing.
            if (!MyServiceAlarmManagerBroadcastReceiver.isAlarmUp(this) || isStartService) {
                Log.d(TAG, "Va a arrancar Alarm My Service");
                MyServiceAlarmManagerBroadcastReceiver.initRepeating(this);
            }

            // Receivers, mail and CMH managers are set up only from a service start. The null
            // checks keep one running instance of each until onDestroy stops them and clears the
            // fields.
            if (isStartService) {
                EventReceiver.initializeEventReceiver(this.getApplicationContext());
                ShutdownReceiver.initializeShutdownReceiver(this.getApplicationContext());

                // Envio de correos y gestiones pendientes.
                if (mMailManager == null) {
                    mMailManager = new com.welvoro.mails.MailManager(this, getDb());
                    mMailManager.start();
                }
                if (mCMHManager == null) {
                    mCMHManager = new com.welvoro.managements.CMHManager(this, getDb());
                    mCMHManager.start();
                }

                ActiveGpsTwoUtils.updateDeviceInfoLastTimeStatus(this.getApplicationContext());
            }

        } catch (Exception e) {
            // Any failure stops the remaining steps, but lastInitMeExecutionAtMS is already set,
            // so a retry within 10 seconds returns early.
            Log.d(TAG, "Error en initMe java Detalle: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Reports the destroy through the accessor, which creates the GPS manager if needed, then
     * stops each manager and clears its field so a later accessor call builds a new one.
     */
    @Override
    public void onDestroy() {
        activeGpsManager().sendServiceDestroy();
        if (mActiveGpsManager != null) {
            mActiveGpsManager.disableGps();
            mActiveGpsManager = null;
        }
        if (mGeoZonesManager != null) {
            mGeoZonesManager.saveLastValidLocationData();
            mGeoZonesManager.disableActiveGeoZones();
            mGeoZonesManager = null;
        }
        if (mMailManager != null) {
            mMailManager.stopProcess();
            mMailManager = null;
        }
        if (mCMHManager != null) {
            mCMHManager.stopProcess();
            mCMHManager = null;
        }

        super.onDestroy();
    }

    /**
     * Exports the stored user as JSON, password included; it returns an empty object when no user
     * is stored.
     */
    @Override
    protected JSONObject getConfig() {

        JSONObject serviceConfigResult = new JSONObject();

        if (this.getDb().getCurrentUserCount() > 0) {
            CurrentUser currentUser = this.getDb().getCurrentUser();

            try {
                serviceConfigResult.put("company", currentUser.getCompanyCode());
                serviceConfigResult.put("user", currentUser.getCode());
                serviceConfigResult.put("onSession", currentUser.getOnSession());
                serviceConfigResult.put("gpsFrequency", currentUser.getGpsFrequency());
                serviceConfigResult.put("activeGps", currentUser.isActiveGpsString());
                serviceConfigResult.put("activeNotifications", currentUser.isActiveNotificationsString());
                serviceConfigResult.put("password", currentUser.getPassword());
                serviceConfigResult.put("lastSessionUpdate", currentUser.getLastSessionUpdate());
                serviceConfigResult.put("activeGpsFromTime", currentUser.getActiveGpsFromTime());
                serviceConfigResult.put("activeGpsUntilTime", currentUser.getActiveGpsUntilTime());
                serviceConfigResult.put("activeGpsTransmitionDays", currentUser.getActiveGpsTransmitionDays());
                serviceConfigResult.put("activeGpsByPositionVariation", currentUser.getActiveGpsByPositionVariation());
                serviceConfigResult.put("activeGpsPositionVariationMeters", currentUser.getActiveGpsPositionVariationMeters());
                serviceConfigResult.put("host", currentUser.getSavedHost());
                serviceConfigResult.put("activeGeoZones", currentUser.isActiveGeoZonesString());
                serviceConfigResult.put("rsalesForceHost", currentUser.getRsalesForceHost());
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return serviceConfigResult;
    }

    /**
     * Lists the keys setConfig checks before building a user. setConfig also reads
     * proximityDistance, alertOfRemoteness, timeoutInSecondsAlertRemoteness and rsalesToken; if
     * one is absent, org.json throws, the catch in setConfig handles it and the stored user stays
     * unchanged.
     */
    private boolean hasConfigExpectedParameters(JSONObject serviceConfigParam) {
        return serviceConfigParam.has("user")
                && serviceConfigParam.has("company")
                && serviceConfigParam.has("onSession")
                && serviceConfigParam.has("activeGps")
                && serviceConfigParam.has("gpsFrequency")
                && serviceConfigParam.has("activeNotifications")
                && serviceConfigParam.has("password")
                && serviceConfigParam.has("lastSessionUpdate")
                && serviceConfigParam.has("appVersion")
                && serviceConfigParam.has("activeGpsFromTime")
                && serviceConfigParam.has("activeGpsUntilTime")
                && serviceConfigParam.has("activeGpsTransmitionDays")
                && serviceConfigParam.has("activeGpsByPositionVariation")
                && serviceConfigParam.has("activeGpsPositionVariationMeters")
                && serviceConfigParam.has("host")
                && serviceConfigParam.has("activeGeoZones")
                && serviceConfigParam.has("rsalesForceHost");
    }

    /**
     * Stores a user built from the JSON config, then re-applies GPS, geo-zones and geofences to
     * match it; initMe(false) runs at the end even if the config was incomplete or failed.
     */
    @SuppressWarnings("SameParameterValue")
    protected void setConfig(JSONObject serviceConfigParam) {

        boolean isNewUser = false;
        // Starts as true so that, with no stored user, GPS is started with its frequency applied.
        boolean freqChanges = true;

        Log.d(TAG, "LLama a setConfig Java");

        try {

            if (hasConfigExpectedParameters(serviceConfigParam)) {

                // Positional arguments not carried in the config get literal 0 or "N" values here;
                // fields copied from the stored user are set on the new object below.
                CurrentUser currentUser = new CurrentUser(
                        serviceConfigParam.getString("company"),
                        serviceConfigParam.getString("user"),
                        serviceConfigParam.getString("onSession"),
                        serviceConfigParam.getLong("gpsFrequency"),
                        serviceConfigParam.getString("activeGps"),
                        serviceConfigParam.getString("activeNotifications").equals("Y"),
                        serviceConfigParam.getString("password"),
                        serviceConfigParam.getLong("lastSessionUpdate"),
                        serviceConfigParam.getString("appVersion"),
                        0,
                        "N",
                        serviceConfigParam.getJSONObject("activeGpsFromTime"),
                        serviceConfigParam.getJSONObject("activeGpsUntilTime"),
                        serviceConfigParam.getJSONObject("activeGpsTransmitionDays"),
                        serviceConfigParam.getString("activeGpsByPositionVariation"),
                        serviceConfigParam.getDouble("activeGpsPositionVariationMeters"),
                        serviceConfigParam.getString("host"),
                        0,
                        0,
                        0,
                        0,
                        serviceConfigParam.getString("activeGeoZones"),
                        0,
                        serviceConfigParam.getString("rsalesForceHost"),
                        "N",
                        serviceConfigParam.getInt("proximityDistance"),
                        serviceConfigParam.getString("alertOfRemoteness"),
                        serviceConfigParam.getLong("timeoutInSecondsAlertRemoteness"),
                        serviceConfigParam.getString("rsalesToken")
                );

                // Compares with the stored user. Example: same user, stored frequency 60000, new
                // frequency 30000 gives isNewUser false and freqChanges true; a different user
                // forces freqChanges true.
                if (this.getDb().getCurrentUserCount() > 0) {
                    isNewUser = !this.getDb().getCurrentUser().areSameUser(currentUser);
                    freqChanges = this.getDb().getCurrentUser().getGpsFrequency() != currentUser.getGpsFrequency() || isNewUser;
                    if (!isNewUser) {
                        Log.d(TAG, "El usuario no cambio");
                        // The GPS start time is kept only when the same user signs in again; a new
                        // user starts with the value given to the constructor.
                        currentUser.setActiveGpsStartedAtMillis(this.getDb().getCurrentUser().getActiveGpsStartedAtMillis());
                    }

                    // The last position-variation fix is carried over even for a new user, so
                    // variation checks continue from the previous location.
                    currentUser.setLastLatitudePositionVariation(this.getDb().getCurrentUser().getLastLatitudePositionVariation());
                    currentUser.setLastLongitudePositionVariation(this.getDb().getCurrentUser().getLastLongitudePositionVariation());
                    currentUser.setLastAltitudePositionVariation(this.getDb().getCurrentUser().getLastAltitudePositionVariation());
                    currentUser.setLastAccuracyPositionVariation(this.getDb().getCurrentUser().getLastAccuracyPositionVariation());
                }

                // The user is saved before the managers run, so any manager that reads the
                // database sees the new settings.
                this.getDb().updateCurrentUser(currentUser);

                Log.d(TAG, "CurrentUser: " + currentUser);

                // Mode "Y" runs only during a session, mode "Z" runs regardless, and any other
                // value turns GPS off. For a new user GPS is turned off first so the restart
                // begins clean.
                if (currentUser.isActiveGpsString().equals("Y") &&
                        currentUser.getOnSession().equals("Y")) {

                    Log.d(TAG, "activara GPS Activo desde setConfig por mode Y");
                    Log.d(TAG, "isActiveGps" + currentUser.isActiveGpsString());
                    Log.d(TAG, "isUserChanged: " + isNewUser);
                    Log.d(TAG, "hasFrequencyChange: " + freqChanges);

                    if (isNewUser) {
                        activeGpsManager().disableGps();
                    }

                    if (activeGpsManager().canEnableGps()) {
                        activeGpsManager().enableGps(freqChanges);
                    }
                } else if (currentUser.isActiveGpsString().equals("Z")) {
                    Log.d(TAG, "activara GPS Activo desde setConfig por mode Z");
                    Log.d(TAG, "isActiveGps" + currentUser.isActiveGpsString());
                    Log.d(TAG, "isUserChanged: " + isNewUser);
                    Log.d(TAG, "hasFrequencyChange: " + freqChanges);

                    if (isNewUser) {
                        activeGpsManager().disableGps();
                    }
                    if (activeGpsManager().canEnableGps()) {
                        activeGpsManager().enableGps(freqChanges);
                    }
                } else {
                    Log.d(TAG, "desactivara GPS Activo desde setConfig");
                    activeGpsManager().disableGps();
                }

                // For a new user, zones are disabled and all stored zones deleted before
                // re-enabling, so the previous user's zones are not reused.
                if (currentUser.isActiveGeoZones()) {
                    if (isNewUser) {
                        geoZonesManager().disableActiveGeoZones();
                        getDb().deleteAllGeoZones();
                        Log.d(TAG, getDb().getGeoZoneAmounts());
                    }
                    geoZonesManager().enableActiveGeoZones();
                } else {
                    Log.d(TAG, "desactivara GeoZones desde setConfig");
                    geoZonesManager().disableActiveGeoZones();
                }

                // Geofences follow the remoteness-alert setting on every config call, just as
                // handleStart does on the first start.
                if (currentUser.isActiveAlertOfRemoteness()) {
                    geofenceManager().enableActiveGeofences();
                } else {
                    geofenceManager().removeActiveGeofences();
                }

            } else {
                Log.d(TAG, "Los datos para inicializar el current user no estan completos");
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d(TAG, "Error en setConfig javaDetalle: " + e.getMessage());
        }

        Log.d(TAG, "Acabo setConfig java");

        // Runs even after an error or incomplete config, subject to the 10-second throttle.
        initMe(false);
    }

    @Override
    protected JSONObject initialiseLatestResult() {
        return null;
    }

    @Override
    protected void onTimerEnabled() {

    }

    @Override
    protected void onTimerDisabled() {
        Log.d(TAG, "El timer se paró");
    }


    private DatabaseHandler getDb() {
        return mDb;
    }

    /**
     * Lazy accessors create each manager on first use with this service and the shared database
     * handle. They are not synchronized, so they rely on being called from the service's own
     * thread.
     */
    public ActiveGpsManager activeGpsManager() {

        if (mActiveGpsManager == null) {
            mActiveGpsManager = new ActiveGpsManager(this, getDb());
        }
        return mActiveGpsManager;
    }

    public GeoZonesManager geoZonesManager() {

        if (mGeoZonesManager == null) {
            mGeoZonesManager = new GeoZonesManager(this, getDb());
        }
        return mGeoZonesManager;
    }

    public GeofenceManager geofenceManager() {

        if (mGeofenceManager == null) {
            mGeofenceManager = new GeofenceManager(this, getDb());
        }
        return mGeofenceManager;
    }

    /**
     * Device identifiers shared by all instances; each stays "N" until initDeviceId sets it, and
     * keeps its last value if a later read fails.
     */
    private static String deviceId = "N";
    private static String simSerialNumber = "N";
    private static String networkOperator = "N";
    private static String line1Number = "N";

    /**
     * Returns the identifier chosen by initDeviceId, or "N" before it has run.
     */
    public static String getDeviceId_2() {
        return deviceId;
    }

    public static String getSimSerialNumber() {
        return simSerialNumber;
    }

    public static String getNetworkOperator() {
        return networkOperator;
    }

    public static String getLine1Number() {
        return line1Number;
    }

    /**
     * Reads hardware identifiers only when READ_PHONE_STATE is granted and the version is below
     * Android 10, where these calls are blocked for ordinary apps. From Android 8 it picks MEID
     * for CDMA or IMEI for GSM; older versions use getDeviceId. In every other case ANDROID_ID is
     * used. Exceptions leave the static fields as they were.
     */
    private void initDeviceId() {
        try {
            String deviceIdValue = "";
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        deviceIdValue = tm.getMeid();
                    } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                        deviceIdValue = tm.getImei();
                    }
                } else {
                    deviceIdValue = tm.getDeviceId();
                }

                // These three fields are refreshed only on the permitted path; otherwise they keep
                // their previous values.
                simSerialNumber = tm.getSimSerialNumber();
                networkOperator = tm.getNetworkOperator();
                line1Number = tm.getLine1Number();

                // A 14-character value lacks the final check digit that a 15-digit IMEI carries,
                // so one is computed and appended; a 15-character value is used as it is.
                if (deviceIdValue != null && deviceIdValue.length() == 14) {
                    deviceIdValue += RemoteSales.getImeiCheckDigit(deviceIdValue);
                }
            }

            // A null or empty value, such as on Android 10 and later or for a phone type other
            // than CDMA or GSM, falls back to ANDROID_ID.
            if (deviceIdValue == null || deviceIdValue.length() == 0) {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                deviceId = deviceIdValue;
            }
        } catch (Exception err) {

            err.printStackTrace();
        }
    }
}
