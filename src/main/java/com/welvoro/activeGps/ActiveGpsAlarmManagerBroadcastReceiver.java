/*
 * Keeps one repeating wake-up alarm, identified by a fixed request code and this receiver's
 * intent. initRepeating replaces the alarm, cancelAlarm removes both the alarm and its
 * PendingIntent, and isAlarmUp takes the existence of that PendingIntent to mean the alarm is
 * armed. Each delivery records its time and starts MyService.
 */
package com.welvoro.activeGps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.remotesalestouch.MyService;

import java.util.Date;

/**
 * Alarm target of GPS one: each tick is forwarded to MyService with doActiveGpsWork. The static
 * helpers arm, probe and cancel the repeating alarm.
 */
public class ActiveGpsAlarmManagerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AGAlarmManagerBCReceiv";
    /**
     * All helpers must build the same request code and intent, because a PendingIntent is matched
     * on both; any other value would probe or cancel a different alarm.
     */
    static final int requestID = 12;
    /**
     * Time of the last tick, read by the watchdog of MyService.doNewWork.
     */
    public static long lastExecuteTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "alarma GPS!");
        // Formatting and re-parsing the current time gives a value in the same terms as the other
        // times read back from formatted dates.
        lastExecuteTime = ActiveGpsTwoUtils.getMillisecondsFromFormatedDate(
                ActiveGpsTwoUtils.getFormattedDate(new Date(System.currentTimeMillis())));
        Intent service = new Intent().setComponent(new ComponentName(context.getPackageName(), MyService.class.getName()))
                .putExtra("doActiveGpsWork", true);
        // From Android O a background start has to use startForegroundService, and the service
        // must then put itself in the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    public static boolean isAlarmUp(Context context) {
        // FLAG_NO_CREATE returns the existing PendingIntent, or null, without creating one.
        // Android S and later also require an explicit mutability flag.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
                : PendingIntent.FLAG_NO_CREATE;
        return PendingIntent.getBroadcast(context, requestID,
                new Intent(context, ActiveGpsAlarmManagerBroadcastReceiver.class), flag) != null;
    }

    private static PendingIntent getOrCreatePendingIntent(Context context) {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, requestID,
                new Intent(context, ActiveGpsAlarmManagerBroadcastReceiver.class), flag);
    }

    public static void initRepeating(Context context, long intervalTime) {
        // Cancelling first drops any earlier schedule so the new interval applies. The first tick
        // comes one second later and wakes the device.
        cancelAlarm(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
                intervalTime, getOrCreatePendingIntent(context));
        Log.d(TAG, "Alarm GPS interval-> : " + intervalTime);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getOrCreatePendingIntent(context);
        alarmManager.cancel(pendingIntent);
        // Without the PendingIntent, isAlarmUp reports the alarm as down.
        pendingIntent.cancel();
    }
}
