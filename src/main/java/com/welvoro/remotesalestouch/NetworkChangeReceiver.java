/*
 * Handles a network-change broadcast by pointing the received intent at MyService, adding a
 * "changeNetwork" extra and starting the service, as a foreground service from Android O on.
 * MyService tells this start from an alarm start by that extra.
 */
package com.welvoro.remotesalestouch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkChangeReceiver", "Cambio la network");
        ComponentName component = new ComponentName(context.getPackageName(), MyService.class.getName());
        intent.putExtra("changeNetwork", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent.setComponent(component));
        } else {
            context.startService(intent.setComponent(component));
        }
    }
}
