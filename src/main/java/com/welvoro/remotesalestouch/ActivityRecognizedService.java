/*
 * Relays each intent it receives to MyService, marked with isActivityRecognition=true so the
 * service can tell this source apart. It starts MyService as a foreground service on Android O and
 * later.
 */
package com.welvoro.remotesalestouch;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public class ActivityRecognizedService extends IntentService {
    /**
     * The platform instantiates the service from the manifest, which needs this no-argument
     * constructor; it also names the worker thread.
     */
    public ActivityRecognizedService(){
        super("ActivityRecognizedService");
    }

    public ActivityRecognizedService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ComponentName service = new ComponentName(getPackageName(),
                MyService.class.getName());

        intent.putExtra("isActivityRecognition", true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent.setComponent(service));
        } else {
            startService(intent.setComponent(service));
        }
    }
}
