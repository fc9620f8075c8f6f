/*
 * When a broadcast arrives, reads the configured service class names, loads each class by name and
 * starts it with an "isBooting" extra so the service can tell a boot start from a normal one.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent startingIntent) {
        Log.d("RSalesBootReceiver", "BootReceiver executed");
        String[] servicesToBoot = PropertyHelper.getBootServices(context);
        // A null list means nothing is configured to start.
        if (servicesToBoot == null) return;

        for (String serviceName :servicesToBoot) {

            Class serviceClass = ReflectionHelper.LoadClass(serviceName);

            Intent serviceIntent = new Intent(context, serviceClass);
            serviceIntent.putExtra("isBooting", true);

            // From Android O onward, background starts must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent);
            else
                context.startService(serviceIntent);
        }

    }
}
