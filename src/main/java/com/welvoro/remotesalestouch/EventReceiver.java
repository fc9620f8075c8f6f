/*
 * Turns system broadcasts about airplane mode, power, battery, clock and time zone into named
 * events recorded through LocationListenerWorker.registerEvent. initializeEventReceiver registers
 * one receiver instance for all seven actions, and onReceive switches on the action. Clock and
 * time-zone changes also re-enqueue ActiveGpsWorker's periodic work. A clock change first tries to
 * record the real date from before the change, on a background thread, and then stores the current
 * automatic-time status so later broadcasts can be compared with it.
 */
package com.welvoro.remotesalestouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.activeGpsTwo.ActiveGpsWorker;
import com.welvoro.activeGpsTwo.LocationListenerWorker;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("EventReceiver", "Se recibe Broadcast del evento: " + intent.getAction());

        switch (intent.getAction()){
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // The "state" extra is true when airplane mode turned on; if the extra is missing,
                // the default of true records the event as on.
                if(intent.getBooleanExtra("state", true))
                    LocationListenerWorker.registerEvent(context, "AIRPLANE_MODE_ON", null);
                else
                    LocationListenerWorker.registerEvent(context, "AIRPLANE_MODE_OFF", null);
                break;
            case Intent.ACTION_POWER_CONNECTED:
                LocationListenerWorker.registerEvent(context, "POWER_CONNECTED", null);
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                LocationListenerWorker.registerEvent(context, "POWER_DISCONNECTED", null);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                LocationListenerWorker.registerEvent(context, "BATTERY_OKAY", null);
                break;
            case Intent.ACTION_BATTERY_LOW:
                LocationListenerWorker.registerEvent(context, "BATTERY_LOW", null);
                break;
            case Intent.ACTION_TIME_CHANGED:
                DeviceInfo deviceInfo = DatabaseHandler.getInstance(context).getDeviceInfo();
                // A clock change is ignored only when automatic time is "Y" now and was also "Y"
                // at the last recorded change. A manual change, or a switch between automatic and
                // manual time, goes on to be recorded.
                if (ActiveGpsTwoUtils.getAutoTimeStatus(context).equals("Y") &&
                    ActiveGpsTwoUtils.getAutoTimeStatus(context).equals(deviceInfo.getLastTimeStatus()))
                    break;

                // The date lookups, the event registration and the status update run on a new
                // thread so onReceive returns at once. They run in order, so the stored status
                // changes only after the event has been registered.
                new Thread(()->{
                    try {
                        String locationDate;
                        try {
                            // The location-derived date is preferred; the network date is used
                            // only when the location date is null.
                            locationDate = ActiveGpsTwoUtils.getCurrentFormattedLocationDate();
                            if(locationDate == null)
                                locationDate = ActiveGpsTwoUtils.getCurrentFormattedNetworkDate();
                            else
                                Log.d("ActiveGpsUtils","--> Tomo la hora de la ubicaci\u00f3n");
                        }
                        catch (Exception ex){
                            // If either lookup throws, the text falls back to the uptime since
                            // boot, in whole minutes. For example, 7,500,000 ms gives 125 minutes,
                            // which is at least 60, so it is shown as 2 hours by integer division;
                            // 45 minutes would be shown as minutes.
                            long timeFromTurnedOn = (SystemClock.elapsedRealtime() / 1000) / 60;
                            if(timeFromTurnedOn >= 60)
                                locationDate = "No Determinada (Horas desde el encendido: " + (timeFromTurnedOn / 60) + ")";
                            else
                                locationDate = "No Determinada (Minutos desde el encendido: " + timeFromTurnedOn + ")";
                        }
                        LocationListenerWorker.registerEvent(context, "TIME_CHANGED", "Fecha-Hora real antes del cambio: " + locationDate);
                        // Saves the current automatic-time status so that the check above compares
                        // the next clock change against it.
                        ActiveGpsTwoUtils.updateDeviceInfoLastTimeStatus(context);
                        ActiveGpsWorker.enqueueUniquePeriodicSelf(context);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }).start();
                break;
            case Intent.ACTION_TIMEZONE_CHANGED:
                // The new zone id is taken from the "time-zone" extra and stored as the event
                // detail.
                LocationListenerWorker.registerEvent(context, "TIMEZONE_CHANGED", intent.getStringExtra("time-zone"));
                ActiveGpsWorker.enqueueUniquePeriodicSelf(context);
        }
    }

    /**
     * Registers a single EventReceiver for seven actions on the given context. Each call makes a
     * new receiver and registers it again, so calling it twice on the same context would deliver
     * and record each event twice.
     */
    public static void initializeEventReceiver(Context context) {
        IntentFilter intentFilterAirPlaneMode = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        IntentFilter intentFilterPowerConnected = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        IntentFilter intentFilterPowerDisconnected = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        IntentFilter intentFilterBatteryOkay = new IntentFilter(Intent.ACTION_BATTERY_OKAY);
        IntentFilter intentFilterBatteryLow = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        IntentFilter intentFilterTimeChanged = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        IntentFilter intentFilterTimeZoneChanged = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);


        EventReceiver eventReceiver = new EventReceiver();

        context.registerReceiver(eventReceiver, intentFilterAirPlaneMode);
        context.registerReceiver(eventReceiver, intentFilterPowerConnected);
        context.registerReceiver(eventReceiver, intentFilterPowerDisconnected);
        context.registerReceiver(eventReceiver, intentFilterBatteryOkay);
        context.registerReceiver(eventReceiver, intentFilterBatteryLow);
        context.registerReceiver(eventReceiver, intentFilterTimeChanged);
        context.registerReceiver(eventReceiver, intentFilterTimeZoneChanged);
    }
}
