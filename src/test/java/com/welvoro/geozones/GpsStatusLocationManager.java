/*
 * Robolectric shadow for LocationManager that keeps the old GpsStatus listener API working by
 * bridging each GpsStatus.Listener onto a GnssStatus.Callback registered with the parent shadow.
 * When a GNSS status arrives, the bridge records it and reports a satellite-status event to the
 * listener. getGpsStatus then builds its answer from that last recorded status. The listeners map
 * ties each listener to its own callback so that removal unregisters exactly that one.
 */
package com.welvoro.geozones;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocationManager as Android 12+ serves an app that targets SDK 30: the GpsStatus API still works,
 * fed by GNSS status (Robolectric's own shadow refuses it by API level, not by target SDK).
 * Satellites come through shadowOf(locationManager).simulateGnssStatus; listeners holds the GPS
 * status listeners added and not yet removed.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
    /**
     * Starts as an empty status so getGpsStatus can answer before any status is simulated. It is
     * shared by every bridged listener, so the latest status from any of them wins.
     */
    private volatile GnssStatus last = new GnssStatus.Builder().build();
    final Map<GpsStatus.Listener, GnssStatus.Callback> listeners = new ConcurrentHashMap<>();

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                last = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        listeners.put(listener, callback);
        // Delivery goes through a Handler on the caller's own looper, so this must be called from
        // a thread that has a Looper.
        return registerGnssStatusCallback(callback, new Handler(Looper.myLooper()));
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = listeners.remove(listener);
        // A listener that was never added, or was already removed, has no callback and is simply
        // ignored.
        if (callback != null) unregisterGnssStatusCallback(callback);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status passed in is never reused; a new GpsStatus is always built from the last
        // recorded GnssStatus.
        return GpsStatus.create(last, 0);
    }
}
