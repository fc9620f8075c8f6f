/*
 * Turns a geofence transition broadcast into a start request for MyService. The incoming intent is
 * reused and tagged with one flag extra that tells the service whether the device entered or left
 * a fence. It is then retargeted explicitly at MyService and started as a foreground service on
 * Android O and later.
 */
package com.welvoro.geofences;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.welvoro.remotesalestouch.MyService;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent reads the transition out of the broadcast's extras. Any transition other than
        // enter or exit falls through the switch, and no service is started.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        int transitionType = geofencingEvent.getGeofenceTransition();

        ComponentName service = new ComponentName(context.getPackageName(),
                MyService.class.getName());

        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                intent.putExtra("stopAlarmGeofence", true);

                // From O on, the platform expects a service started this way to call
                // startForeground promptly after it starts.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent.setComponent(service));
                } else {
                    context.startService(intent.setComponent(service));
                }
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                intent.putExtra("doActiveAlarmGeofence", true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent.setComponent(service));
                } else {
                    context.startService(intent.setComponent(service));
                }
                break;
        }

    }
}
