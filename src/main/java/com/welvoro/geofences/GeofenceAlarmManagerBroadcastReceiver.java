/*
 * Receives each geofence alarm broadcast, forwards it to MyService with the "doActiveGeofence"
 * flag set, and then re-arms the same alarm, so one scheduled alarm keeps repeating at its
 * interval. The alarm code and interval travel as extras in the pending intent and are read back
 * in onReceive. startAlarm cancels any alarm with the same code before scheduling an exact
 * one-shot wake-up alarm that many seconds ahead.
 */
package com.welvoro.geofences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.welvoro.remotesalestouch.MyService;

public class GeofenceAlarmManagerBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "GeofenceAlarmManagerBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName comp = new ComponentName(context.getPackageName(), MyService.class.getName());

        // The incoming broadcast intent is reused as the service intent, so its alarmCode and
        // interval extras also reach the service.
        intent.putExtra("doActiveGeofence", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent.setComponent(comp));
        }else{
            context.startService(intent.setComponent(comp));
        }

        // Re-arming here is what makes the alarm repeat. The fallback of 30 seconds applies only
        // when the "interval" extra is absent.
        startAlarm(context, intent.getExtras().getInt("alarmCode"), intent.getExtras().getLong("interval", 30));

    }//onRecieve



    /**
     * The request code is alarmCode, so alarms with different codes get separate pending intents.
     * Matching ignores extras, so a different interval still refers to the same alarm.
     */
    private static PendingIntent getOrCreatePendingIntent(Context context, int alarmCode, long interval){
        Intent intent = new Intent(context, GeofenceAlarmManagerBroadcastReceiver.class);
        intent.putExtra("alarmCode", alarmCode);
        intent.putExtra("interval", interval);

        int flag = 0;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        }else{
            flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getBroadcast(context,  alarmCode, intent, flag);
    }

    public static void cancelAlarm(Context context, int alarmCode, long interval)
    {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getOrCreatePendingIntent(context, alarmCode, interval);
        if(pendingIntent != null && manager != null)
            manager.cancel(pendingIntent);
    }

    public static void startAlarm(Context context, int alarmCode, long interval)
    {
        // Cancelling first leaves at most one pending alarm per code.
        cancelAlarm(context, alarmCode, interval);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getOrCreatePendingIntent(context, alarmCode, interval);

        // Make sure we use a proper timer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            // The interval is in seconds and is measured on the elapsed-realtime clock, which
            // keeps counting during sleep. For example, an interval of 30 fires at now + 30000 ms.
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000, pendingIntent);
        }
        else {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000, pendingIntent);
        }
    }
}
