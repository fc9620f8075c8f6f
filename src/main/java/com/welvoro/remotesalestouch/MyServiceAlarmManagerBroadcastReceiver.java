/*
 * Keeps a repeating wakeup alarm whose broadcast comes back to this receiver. The receiver then
 * starts MyService with a "doMyServiceWork" extra, as a foreground service from Android O on.
 * initRepeating cancels any earlier alarm, then sets one that fires one second later and repeats
 * every intervalTime milliseconds. isAlarmUp, initRepeating and cancelAlarm all build the same
 * broadcast PendingIntent under requestID, so all three act on one alarm.
 */
package com.welvoro.remotesalestouch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class MyServiceAlarmManagerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MSAlarmManagerBCReceiv";
    /**
     * 3 * 1000 * 60 = 180000 ms between repeats; the value is read when initRepeating sets the
     * alarm.
     */
    static long intervalTime = 3*1000*60;//cada 3 minutos
    /**
     * Request code used by every PendingIntent built here; changing it makes isAlarmUp and
     * cancelAlarm miss an alarm set under the old value.
     */
    static int requestID = 11;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "alarma!");
        ComponentName component = new ComponentName(context.getPackageName(), MyService.class.getName());
        // The received alarm intent is reused: it gets the extra and is pointed at MyService
        // before the service is started.
        intent.putExtra("doMyServiceWork", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            context.startForegroundService(intent.setComponent(component));
        } else {
            context.startService(intent.setComponent(component));
        }
    }

    public static boolean isAlarmUp(Context context) {
        Log.d(TAG, "isAlamUp requestID: " + requestID);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent when none
        // matches, so a non-null result means a matching PendingIntent exists.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
                : PendingIntent.FLAG_NO_CREATE;
        return PendingIntent.getBroadcast(context, requestID,
                new Intent(context, MyServiceAlarmManagerBroadcastReceiver.class),
                flag) != null;
    }

    private static PendingIntent getOrCreatePendingIntent(Context context) {
        Intent intent = new Intent(context, MyServiceAlarmManagerBroadcastReceiver.class);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, requestID, intent,
                flag);
    }

    public static void initRepeating(Context context) {
        cancelAlarm(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
                intervalTime, getOrCreatePendingIntent(context));
        Log.d(TAG, "Alarm interval-> : " + intervalTime);
    }

    public static void cancelAlarm(Context context) {
        Log.d(TAG, "Se cancela alarma my service");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getOrCreatePendingIntent(context);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, and not only the alarm, is what lets a later
        // isAlarmUp return false.
        pendingIntent.cancel();
    }
}
