/*
 * Records a "DEVICE_TURN_OFF" event through LocationListenerWorker when a shutdown broadcast
 * arrives, passing null as the event's third argument. initializeShutdownReceiver registers a new
 * instance for ACTION_SHUTDOWN at runtime on the given context. It does not keep a reference to
 * the registered receiver.
 */
package com.welvoro.remotesalestouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welvoro.activeGpsTwo.LocationListenerWorker;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ShutdownReceiver", "SE VA A APAGAR");
        LocationListenerWorker.registerEvent(context, "DEVICE_TURN_OFF", null);
    }

    public static void initializeShutdownReceiver(Context context) {
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        BroadcastReceiver mReceiver = new ShutdownReceiver();
        context.registerReceiver(mReceiver, receiverFilter);
    }
}
