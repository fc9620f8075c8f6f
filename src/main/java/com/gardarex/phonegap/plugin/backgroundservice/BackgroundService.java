/*
 * Declares the hooks a concrete background service supplies: one round of work, reading and
 * replacing its JSON configuration, and the first latest result. It also has optional callbacks
 * for when the timer is enabled or disabled.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Base of the app's background services: the work and configuration hooks a service fills in.
 * The service runs on alarms, so no timer of its own is kept.
 */
public abstract class BackgroundService extends Service {

    protected abstract JSONObject doWork();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected abstract JSONObject initialiseLatestResult();

    protected void onTimerEnabled() {
    }

    protected void onTimerDisabled() {
    }

    /** No timer runs here; the service is told it is stopped. */
    protected void stopTimerTask() {
        onTimerDisabled();
    }

    /**
     * Returning null means no client can bind, so the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
