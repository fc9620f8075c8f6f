/*
 * On any broadcast it receives, the receiver passes only the context to
 * BackgroundSessionUpdateWorker, which registers the start and sets up background processing. The
 * intent's action is never checked.
 */
package com.welvoro.remotesalestouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvoro.session.BackgroundSessionUpdateWorker;

/**
 * BroadcastReceiver que enciende el servicio en segundo plano
 */
public class RSalesBootReceiver extends BroadcastReceiver {
    private static final String TAG = "RSalesBootReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "RSalesBootReceiver executed");
        BackgroundSessionUpdateWorker.startWorkerToRegisterBootStartAndInitializeBackgroundProcesses(context);
    }
}
