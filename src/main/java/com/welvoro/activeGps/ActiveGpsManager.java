/*
 * Decides whether tracking may run for the stored user, arms or cancels the alarm that drives it,
 * and on each tick takes one fix and queues it. sendLocation listens on the main looper with a 60
 * s limit. The first fix goes to saveLocation, which can drop it when the user has not moved far
 * enough. The event methods queue zero-coordinate EVENT rows that carry the event name, and
 * newPosition fills the device and network details both kinds of row share.
 */
package com.welvoro.activeGps;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyService;
import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.RemoteSales;

/**
 * GPS one: users with activeGps "Z", or "Y" while on session. A repeating alarm
 * (ActiveGpsAlarmManagerBroadcastReceiver) makes MyService call sendLocation every gpsFrequency
 * ms; fixes and device events are stored as PendingGps rows that ActiveGpsWorker uploads.
 */
public class ActiveGpsManager {
    private static final String TAG = "ActiveGpsManager";
    private static final String CHANNEL_ID = "com.welvoro.remotesalestouch.ActiveGps";
    private static final int NOTIFY_ID = 1112;
    /**
     * How long sendLocation keeps listening for a fix before it gives up without storing anything.
     */
    private static final long LOCATION_TIMEOUT_MS = 60 * 1000;

    private final Context mContext;
    private final DatabaseHandler mDb;

    public ActiveGpsManager(Context context, DatabaseHandler db) {
        this.mContext = context;
        this.mDb = db;
    }

    /** Tracking is armed while its alarm is up. */
    public boolean isGpsEnabled() {
        return ActiveGpsAlarmManagerBroadcastReceiver.isAlarmUp(mContext);
    }

    public boolean canEnableGps() {
        CurrentUser user = mDb.getCurrentUser();
        if (user == null) return false;
        // For example, activeGps "Y" with onSession "N" gives false, while "Z" ignores the
        // session. Either mode must also pass the time-window check in ActiveGpsTwoUtils.
        boolean mode = "Z".equals(user.isActiveGpsString())
                || ("Y".equals(user.isActiveGpsString()) && "Y".equals(user.getOnSession()));
        return mode && ActiveGpsTwoUtils.isActiveGpsEnableAtCurrentTime(user);
    }

    /** Arms the alarm; with restart it is armed again even when already up. */
    public void enableGps(boolean restart) {
        CurrentUser user = mDb.getCurrentUser();
        // Without restart, an alarm that is already armed is left alone and keeps its original
        // start time. With restart, initRepeating cancels it and re-arms it with the current
        // gpsFrequency.
        if (user == null || (!restart && isGpsEnabled())) return;
        Log.d(TAG, "Activa GPS cada " + user.getGpsFrequency() + " ms");
        ActiveGpsAlarmManagerBroadcastReceiver.initRepeating(mContext, user.getGpsFrequency());
        // The arming time is saved on the stored user row after the alarm is set.
        user.setActiveGpsStartedAtMillis(System.currentTimeMillis());
        mDb.updateCurrentUser(user);
    }

    public void disableGps() {
        Log.d(TAG, "Desactiva GPS");
        ActiveGpsAlarmManagerBroadcastReceiver.cancelAlarm(mContext);
    }

    /** Asks the user to turn the GPS on; one notification, replaced on each call. */
    public void notifyToUser() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications need a channel on Android O and later; it is created on the first call and
        // reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GPS", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(mContext, RemoteSales.class);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // Tapping the notification opens RemoteSales, and auto-cancel dismisses it on that tap.
        manager.notify(NOTIFY_ID, new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alert_rsales)
                .setContentTitle("R-Sales")
                .setContentText("Por favor encienda el GPS")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, NOTIFY_ID, intent, flags))
                .build());
    }

    /** Takes one fix (GPS, else network) and stores it; the fix arrives on the main looper. */
    public void sendLocation() {
        // A stored user and fine-location permission are both required; without either, no request
        // is made and no row is written.
        if (mDb.getCurrentUser() == null
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Sin usuario o sin permiso de ubicacion");
            return;
        }
        final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred. When it is off, the network provider is tried, and if that is off too
        // the call ends with no fix.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            Log.d(TAG, "No hay proveedor de ubicacion activo");
            return;
        }
        // Each call gets a fresh handler, so removeCallbacksAndMessages(null) in the listener
        // clears only this call's timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregistering on the first fix turns the continuous request into a single
                // reading. Clearing the timeout then drops its pending removeUpdates.
                manager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                saveLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Zero minimum time and distance ask for the first fix available. Callbacks run on the
        // main looper, so no extra thread is needed.
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        // If no fix arrives within LOCATION_TIMEOUT_MS, the listener is removed and nothing is
        // stored.
        handler.postDelayed(() -> manager.removeUpdates(listener), LOCATION_TIMEOUT_MS);
    }

    private void saveLocation(Location location) {
        CurrentUser user = mDb.getCurrentUser();
        if (user == null) return;
        // A stored last position of 0,0 means there is none yet, so the first fix skips the
        // distance filter. For example, with a 50 m threshold a fix only 30 m away is dropped.
        if ("Y".equals(user.getActiveGpsByPositionVariation())
                && (user.getLastLatitudePositionVariation() != 0 || user.getLastLongitudePositionVariation() != 0)) {
            float[] meters = new float[1];
            Location.distanceBetween(user.getLastLatitudePositionVariation(), user.getLastLongitudePositionVariation(),
                    location.getLatitude(), location.getLongitude(), meters);
            if (meters[0] < user.getActiveGpsPositionVariationMeters()) {
                Log.d(TAG, "Sin variacion de posicion suficiente: " + meters[0] + " m");
                return;
            }
        }
        Position position = newPosition(user, ActiveGpsTwoUtils.getFormattedCoordinate(location.getLatitude()),
                ActiveGpsTwoUtils.getFormattedCoordinate(location.getLongitude()),
                Float.toString(location.getAccuracy()),
                location.getProvider(), MyService.getLine1Number());
        // A position that DatabaseHandler reports as already saved is not queued again.
        if (mDb.isPositionSaved(position)) return;
        mDb.insertPendingGps(position);
        Log.d(TAG, "Posicion guardada: " + position.getDate());
        // The reference point moves only after a row was actually stored, so distance is measured
        // from the last queued position, not from the last reading.
        if ("Y".equals(user.getActiveGpsByPositionVariation())) {
            user.setLastLatitudePositionVariation(location.getLatitude());
            user.setLastLongitudePositionVariation(location.getLongitude());
            user.setLastAltitudePositionVariation(location.getAltitude());
            user.setLastAccuracyPositionVariation(location.getAccuracy());
            mDb.updateCurrentUser(user);
        }
    }

    public void sendDeviceTurnOn() {
        sendEvent("DEVICE_TURN_ON");
    }

    public void sendDeviceTurnOff() {
        sendEvent("DEVICE_TURN_OFF");
    }

    public void sendServiceRestarted() {
        sendEvent("SERVICE_RESTARTED");
    }

    public void sendServiceDestroy() {
        sendEvent("SERVICE_DESTROY");
    }

    private void sendEvent(String eventType) {
        CurrentUser user = mDb.getCurrentUser();
        if (user == null) return;
        // Events carry zero coordinates and zero accuracy, type EVENT, and the event name in the
        // line1Number slot.
        mDb.insertPendingGps(newPosition(user, "0", "0", "0", Position.EVENT_TYPE, eventType));
    }

    private Position newPosition(CurrentUser user, String latitude, String longitude, String accuracy,
                                 String type, String line1Number) {
        // GPS one rows leave trackingPath empty. Battery level, SIM, operator and provider states
        // are sampled at the moment the row is built.
        return new Position(user.getCode(), user.getCompanyCode(), ActiveGpsTwoUtils.getCurrentFormattedDate(),
                latitude, longitude, accuracy, Float.toString(ActiveGpsTwoUtils.getBatteryLevel(mContext)), type,
                line1Number, MyService.getSimSerialNumber(), MyService.getNetworkOperator(),
                ActiveGpsTwoUtils.getDeviceId(mContext), ActiveGpsTwoUtils.getGpsEnabledStatus(mContext),
                ActiveGpsTwoUtils.getNetworkLocationStatus(mContext), "", ActiveGpsTwoUtils.getAutoTimeStatus(mContext),
                ActiveGpsTwoUtils.getAutoTimeZoneStatus(mContext), ActiveGpsTwoUtils.getCurrentTimeZoneName());
    }
}
