/*
 * Keeps Play Services geofences in step with geofence records stored in the local database, and
 * with a reminder alarm for each record. createOrUpdateGeofence is the main entry point. It loads
 * a record by code, persists any state or coordinate change, and re-registers the geofence. It
 * then shows the proximity notification for state "Y" or cancels the alarm otherwise, and unknown
 * codes get a new record with random ids. Registration and removal both use a pending intent keyed
 * by the record's geofenceId, so that id must stay fixed for a record. The radius comes from the
 * current user's proximity distance, and the alarm interval from the user's timeout in seconds.
 */
package com.welvoro.geofences;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.R;

import java.util.List;
import java.util.Random;

public class GeofenceManager {

    private final Context context;

    /**
     * Created lazily by notifyToUserNewDevice together with newMBuilder, then reused on later
     * calls.
     */
    private NotificationManager mNotificationManager = null;
    /**
     * Also parsed as the notification id 333, so each new proximity notification replaces the
     * previous one instead of stacking.
     */
    public final String NOTIFICATION_CHANNEL_ID = "333";
    private Notification.Builder newMBuilder = null;

    private final GeofencingClient geofencingClient;

    private final DatabaseHandler db;

    public GeofenceManager(Context ctx, DatabaseHandler rsalesDb){
        this.context = ctx;
        this.db = rsalesDb;
        this.geofencingClient = LocationServices.getGeofencingClient(ctx);
    }

    /**
     * The radius is in metres. The region reports both entering and leaving and never expires, so
     * it stays registered until removeGeofence is called.
     */
    public Geofence getInstanceGeofence(String requestId, Double latitude, Double longitud, float radius){

        Geofence.Builder builder = new Geofence.Builder();

        builder.setRequestId(requestId);
        builder.setCircularRegion(
                latitude,
                longitud,
                radius
        );

        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |  Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setLoiteringDelay(1000);//Alerts where there are X milliseconds inside teh geofence
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);

        return  builder.build();
    }


    public GeofencingRequest getGeofencingRequest(Geofence geofence, int initialTrigger) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.addGeofence(geofence);

        // The initial trigger decides whether a transition fires straight away when the device is
        // already inside or outside at registration.
        builder.setInitialTrigger(initialTrigger);

        return builder.build();
    }

    /**
     * The request code is geofenceId, so each record gets its own pending intent, and
     * removeGeofence rebuilds the same one to unregister it. The geofenceCode extra tells the
     * receiver which record fired. The intent is mutable so location services can add the
     * transition details to it.
     */
    public PendingIntent getPendingIntent(RsalesGeofence rsalesGeofence) {


        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        intent.putExtra("geofenceCode", rsalesGeofence.getCode());
        return PendingIntent.getBroadcast(
                context,
                rsalesGeofence.getGeofenceId(),
                intent,
                PendingIntent.FLAG_MUTABLE
        );
    }

    public void createOrUpdateGeofence(String code, double latitude, double longitude, String state){

        RsalesGeofence rsalesGeofence = db.getGeofenceByCode(code);

        if(rsalesGeofence != null){

            // Both the stored state and the state argument must be non-null, or the calls to
            // equals throw.
            if (!rsalesGeofence.getState().equals(state)){
                rsalesGeofence.setState(state);
                rsalesGeofence.update(context);
            }

            if (state.equals("Y")){
                notifyToUserNewDevice();
            }else{
                cancelAlarm(rsalesGeofence);
            }

            // Coordinates are compared exactly, so any difference at all is written back.
            if(rsalesGeofence.getLatitude() != latitude || rsalesGeofence.getLongitude() != longitude ){
                rsalesGeofence.setLatitude(latitude);
                rsalesGeofence.setLongitude(longitude);
                rsalesGeofence.update(context);
            }

            // The old registration is removed and a new one added so that the new coordinates,
            // radius and initial trigger take effect.
            removeGeofence(rsalesGeofence);
            addGeofence(rsalesGeofence, db.getCurrentUser().getProximityDistance());

        }else{
            // nextInt(4000) yields 0 to 3999, so geofenceId falls in 2828 to 6827 and alarmId in
            // 2827 to 6826.
            int geofenceId = new Random().nextInt(4000) + 2828;
            int alarmId = new Random().nextInt(4000) + 2827;
            rsalesGeofence = new RsalesGeofence(
                    code,
                    latitude,
                    longitude,
                    state,
                    geofenceId,
                    alarmId
            );

            // The geofence is registered before the new record is saved.
            addGeofence(rsalesGeofence, db.getCurrentUser().getProximityDistance());
            if (state.equals("Y")){
                notifyToUserNewDevice();
            }
            rsalesGeofence.save(context);
        }
    }

    /**
     * radius, in metres, is the user's proximity distance.
     */
    public void addGeofence(RsalesGeofence rsalesGeofence, int radius) {
        Geofence geofence =getInstanceGeofence(
                rsalesGeofence.getCode(),
                rsalesGeofence.getLatitude(),
                rsalesGeofence.getLongitude(),
                radius
        );


        // State "Y" uses INITIAL_TRIGGER_EXIT, so an exit fires at once if the device is already
        // outside. Any other state uses INITIAL_TRIGGER_ENTER, which fires at once if the device
        // is already inside.
        GeofencingRequest request = getGeofencingRequest(geofence, rsalesGeofence.getState().equals("Y")
                ? GeofencingRequest.INITIAL_TRIGGER_EXIT : GeofencingRequest.INITIAL_TRIGGER_ENTER);
        PendingIntent pendingIntent = getPendingIntent(rsalesGeofence);

        // Registration is asynchronous and both outcomes are ignored, so callers cannot learn
        // whether it succeeded.
        geofencingClient.addGeofences(request, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofence added.
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failed to add geofence.
                    }
                });
    }

    /**
     * Persists state "Y" and then starts the repeating alarm, using the user's timeout in seconds
     * as its interval.
     */
    public void enableAlarmNotification(RsalesGeofence rsalesGeofence){
        rsalesGeofence.setState("Y");
        rsalesGeofence.update(context);
        enableAlarm(rsalesGeofence);
    }

    public void stopAlarmNotification(RsalesGeofence rsalesGeofence){
        rsalesGeofence.setState("N");
        rsalesGeofence.update(context);
        cancelAlarm(rsalesGeofence);
    }

    /**
     * Registers every stored record again without removing it first, and starts no alarms.
     */
    public void enableActiveGeofences(){
        if (db.getGeofencesCount() > 0 ){
            List<RsalesGeofence> list = db.getAllGeofences();

            for(RsalesGeofence rsalesGeofence: list){
                addGeofence(
                        rsalesGeofence,
                        db.getCurrentUser().getProximityDistance()
                );
            }
        }
    }

    public void removeGeofence(RsalesGeofence rsalesGeofence) {
        geofencingClient.removeGeofences(getPendingIntent(rsalesGeofence));
    }

    public void removeActiveGeofences(){
        if (db.getGeofencesCount() > 0 ){
            List<RsalesGeofence> list = db.getAllGeofences();

            // For each record, the geofence is unregistered and its alarm cancelled before the row
            // is deleted, because both steps need the record's ids.
            for(RsalesGeofence rsalesGeofence: list){
                removeGeofence(rsalesGeofence);
                cancelAlarm(rsalesGeofence);
                rsalesGeofence.destroy(context);
            }
        }
    }

    public void removeActiveGeofenceByCode(String code){

        RsalesGeofence rsalesGeofence = db.getGeofenceByCode(code);

        if(rsalesGeofence != null) {

                removeGeofence(rsalesGeofence);
                cancelAlarm(rsalesGeofence);
                rsalesGeofence.destroy(context);
        }
    }


    public void enableAlarm(RsalesGeofence rsalesGeofence){
        GeofenceAlarmManagerBroadcastReceiver.startAlarm(context, rsalesGeofence.getAlarmId(), db.getCurrentUser().getTimeoutInSecondsAlertRemoteness());
    }

    public void cancelAlarm(RsalesGeofence rsalesGeofence){
        // Only the alarm id matters for matching, so the interval passed here does not affect
        // which alarm is cancelled.
        GeofenceAlarmManagerBroadcastReceiver.cancelAlarm(context, rsalesGeofence.getAlarmId(), db.getCurrentUser().getTimeoutInSecondsAlertRemoteness());
    }

    public void notifyToUserNewDevice(){
        try {
            // Build the notification and its channel only once
            if ((this.newMBuilder == null) || (this.mNotificationManager == null)) {
                Uri notificationUri =  Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.mariachi);

                this.newMBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_alert_rsales)
                        .setContentTitle("Alerta de proximidad")
                        .setContentText("Se sugiere cerrar la gestión")
                        .setLights(Color.rgb(250, 122, 9), 3000, 1000)
                        .setSound(notificationUri);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.newMBuilder.setColor(Color.rgb(52, 152, 219));

                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                int flag = 0;

                // From Android S onward a pending intent must declare whether it is mutable.
                // Earlier versions use FLAG_UPDATE_CURRENT instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    flag = PendingIntent.FLAG_UPDATE_CURRENT;
                }else{
                    flag = PendingIntent.FLAG_MUTABLE;
                }

                PendingIntent gpsPendingIntent = PendingIntent.getActivity(context, 0, gpsIntent, flag);
                newMBuilder.setContentIntent(gpsPendingIntent);

                this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // From Android O the sound, lights and vibration come from the channel, so the
                // channel and the builder's channel id must be set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.rgb(250, 122, 9));
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    mChannel.setSound(notificationUri, null);
                    newMBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
            // Any exception thrown while building or posting the notification is swallowed by the
            // catch below.
            mNotificationManager.notify(Integer.parseInt(NOTIFICATION_CHANNEL_ID), newMBuilder.build());
        }catch (Exception e) {
            // Notification failures are ignored
        }

    }
}
