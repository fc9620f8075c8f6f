/*
 * Runs as a WorkManager job that listens for one location fix, stores it as a queued row, then
 * completes. Every path ends in success, including no user, no permission, no provider and the
 * timeout, so the job is never retried. registerEvent writes event rows under a lock that joins
 * the recent-duplicate check and the insert into one step. enqueueUniqueSelf schedules the job
 * under a unique name and replaces any pending one; cancelAllWork stops every job with this
 * worker's tag.
 */
package com.welvoro.activeGpsTwo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.ActivityCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.welvoro.activeGps.Position;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyService;

import java.util.concurrent.TimeUnit;

/**
 * GPS two: takes one location fix and stores it as an "AGPS2" PendingGps row, which
 * ActiveGpsWorker uploads. registerEvent stores device events in the same queue.
 */
public class LocationListenerWorker extends ListenableWorker {
    private static final String TAG = "LocationListenerWorker";
    private static final String WORK_TAG = "WORKER_LOCATION_LISTENER";
    /**
     * The default unique name. Other names passed to enqueueUniqueSelf create independent jobs
     * that do not replace this one.
     */
    private static final String UNIQUE_WORK_NAME = "GET_LOCATION_0";
    private static final long LOCATION_TIMEOUT_MS = 60 * 1000;

    public LocationListenerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // With CallbackToFutureAdapter the job finishes when the listener or the timeout calls
        // completer.set, not when this lambda returns. The returned string is only a debug label.
        return CallbackToFutureAdapter.getFuture(completer -> {
            Context context = getApplicationContext();
            CurrentUser currentUser = DatabaseHandler.getInstance(context).getCurrentUser();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS when ActiveGpsTwoUtils reports it on, otherwise network; the chosen provider
            // must itself be enabled, which is checked next.
            String provider = ActiveGpsTwoUtils.isGpsEnabled(context) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (currentUser == null || !manager.isProviderEnabled(provider)
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Sin usuario, sin proveedor o sin permiso de ubicacion");
                // Reporting success rather than failure keeps WorkManager from retrying a job that
                // cannot get a fix under current conditions.
                completer.set(Result.success());
                return "LocationListenerWorker";
            }
            Handler handler = new Handler(Looper.getMainLooper());
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    handler.removeCallbacksAndMessages(null);
                    try {
                        // The timeout has already been cleared, so the finally is what makes sure
                        // the job completes even if storing the row throws.
                        saveLocation(context, location);
                    } finally {
                        completer.set(Result.success());
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // When WorkManager cancels or stops the job, the listener and the pending timeout are
            // dropped on the calling thread, so no fix is stored afterwards.
            completer.addCancellationListener(() -> {
                manager.removeUpdates(listener);
                handler.removeCallbacksAndMessages(null);
            }, Runnable::run);
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            // After 60 s without a fix the listener is removed and the job still reports success,
            // with nothing stored.
            handler.postDelayed(() -> {
                Log.d(TAG, "No se obtuvo ubicacion a tiempo");
                manager.removeUpdates(listener);
                // Setting an already completed future has no effect, so if this races with
                // onLocationChanged the job still completes only once.
                completer.set(Result.success());
            }, LOCATION_TIMEOUT_MS);
            return "LocationListenerWorker";
        });
    }

    private static void saveLocation(Context context, Location location) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        CurrentUser currentUser = db.getCurrentUser();
        if (currentUser == null) return;
        // There is no distance filter or duplicate check here, unlike GPS one; every fix received
        // is queued.
        db.insertPendingGps(newPosition(context, currentUser,
                ActiveGpsTwoUtils.getFormattedCoordinate(location.getLatitude()),
                ActiveGpsTwoUtils.getFormattedCoordinate(location.getLongitude()),
                Float.toString(location.getAccuracy()), location.getProvider(), MyService.getLine1Number(), ""));
        Log.d(TAG, "Ubicacion guardada");
    }

    private static Position newPosition(Context context, CurrentUser user, String latitude, String longitude,
                                        String accuracy, String type, String line1Number, String trackingPath) {
        // The networkOperator slot gets DatabaseHandler.ACTIVE_GPS_TWO_POSITIONS instead of the
        // device operator, the same value on every GPS two row.
        return new Position(user.getCode(), user.getCompanyCode(), ActiveGpsTwoUtils.getCurrentFormattedDate(),
                latitude, longitude, accuracy, Float.toString(ActiveGpsTwoUtils.getBatteryLevel(context)), type,
                line1Number, MyService.getSimSerialNumber(), DatabaseHandler.ACTIVE_GPS_TWO_POSITIONS,
                ActiveGpsTwoUtils.getDeviceId(context), ActiveGpsTwoUtils.getGpsEnabledStatus(context),
                ActiveGpsTwoUtils.getNetworkLocationStatus(context), trackingPath,
                ActiveGpsTwoUtils.getAutoTimeStatus(context), ActiveGpsTwoUtils.getAutoTimeZoneStatus(context),
                ActiveGpsTwoUtils.getCurrentTimeZoneName());
    }

    /** Stores a device event (eventType in line1Number, extra as its description). */
    public static void registerEvent(Context context, String eventType, String extra) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        CurrentUser currentUser = db.getCurrentUser();
        if (currentUser == null) return;
        // The lock makes the recently-saved check and the insert one step, so two threads
        // reporting the same event at once store it only once. acquireUninterruptibly keeps
        // waiting even if the thread is interrupted.
        db.recentlySavedEventLock.acquireUninterruptibly();
        try {
            if (!db.isEventRecentlySaved(currentUser, eventType)) {
                // A null extra is stored as an empty description.
                db.insertPendingGps(newPosition(context, currentUser, "0", "0", "0", Position.EVENT_TYPE,
                        eventType, extra != null ? extra : ""));
                Log.d(TAG, "Evento registrado: " + eventType);
            }
        } finally {
            db.recentlySavedEventLock.release();
        }
    }

    public static void enqueueUniqueSelf(Context context) {
        enqueueUniqueSelf(context, UNIQUE_WORK_NAME, 0, TimeUnit.SECONDS, Data.EMPTY);
    }

    public static void enqueueUniqueSelf(Context context, String name, long delay, TimeUnit timeUnit, Data data) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationListenerWorker.class)
                .addTag(WORK_TAG)
                .setInitialDelay(delay, timeUnit)
                .setInputData(data)
                .build();
        // REPLACE cancels any queued or running job with the same name, so repeated calls keep
        // only the latest request and its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelAllWork(Context context) {
        // Reaches jobs under every unique name, because all of them are built with WORK_TAG.
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG);
    }
}
