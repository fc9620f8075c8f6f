/*
 * Runs GPS tracking on its own looper thread and passes what the location provider reports on as
 * local broadcasts, with user alert notifications alongside. run registers this object for GPS
 * fixes and satellite-status events. onLocationChanged only stores the newest fix, and the next
 * satellite-status event turns it into one RSLocationChanged broadcast. That broadcast carries the
 * fix, the satellite counts and a PDOP figure computed from the satellites used in the fix.
 * Provider and status changes are forwarded at once as broadcasts of their own, and cancel ends
 * the looper.
 */
package com.welvoro.geozones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.utils.Matrix;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class RSalesLocationListener extends Thread implements LocationListener, GpsStatus.Listener {

    private final String TAG = RSalesLocationListener.class.getSimpleName();
    private Context backgroundContext;
    private LocationManager locationManager = null;
    public GeoZonesManager geoZonesManager;
    // Newest fix from onLocationChanged; onGpsStatusChanged reads it to decide whether a broadcast
    // is due.
    private Location currentLocation;
    // One permit, so only one satellite pass in processCurrentSatellites runs at a time.
    private Semaphore gpsStatusChangedSem = new Semaphore(1);

    // Timestamp of the last fix already broadcast, which stops the same fix being sent again on
    // every satellite-status event.
    private long lastLocationMsProcesed = 0;
    private long lastGpsOnLocationChangedMs;
    // Wall-clock time of the latest satellite-status event, compared with the fix time before any
    // processing.
    private long lastGpsStatusInchangedMs;
    // Results of the last satellite pass, copied into each RSLocationChanged broadcast; pDop stays
    // null while fewer than four satellites are usable.
    private int satellitesInView = 0;
    private int satellitesInFix = 0;
    private Double pDop = null;

    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;
    // Builder for API 11 and above, kept across calls so that later notifications only change
    // title and text.
    private Notification.Builder newMBuilder = null;
    private static final String NOTIFICATION_CHANNEL_ID = "com.welvoro.remotesalestouch.GpsStatus";
    // Set by run on the worker thread and read by cancel from another thread, hence volatile.
    private volatile Looper looper;


    // Only fetches the LocationManager; nothing is registered until the thread is started and run
    // executes.
    public RSalesLocationListener(Context context, GeoZonesManager geoZonesManager) {
        this.backgroundContext = context;
        this.geoZonesManager = geoZonesManager;
        locationManager = (LocationManager) this.backgroundContext.getSystemService(Context.LOCATION_SERVICE);
    }

    // Prepares a looper first, because requestLocationUpdates without a looper argument delivers
    // callbacks on the calling thread's looper, so location and status callbacks all run on this
    // thread. Updates come no more often than every 3000 ms and after at least 3 m of movement.
    // Any other exception is printed and the thread ends.
    public void run() {
        try {
            Log.d(TAG, "Iniciando Thread");
            Looper.prepare();
            looper = Looper.myLooper();
            // The interrupt flag is checked only here, before registration; once Looper.loop is
            // running, cancel() ends it by quitting the looper.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);
            locationManager.addGpsStatusListener(this);

            Looper.loop();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // If run has not yet created its looper, looper is still null and only the interrupt flag
    // stops the thread, at its check in run.
    public void cancel() {
        this.interrupt();
        if (looper != null) looper.quit();
    }

    // Forwards provider status changes unchanged as an RSStatusChanged broadcast.
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d(TAG, "Status changed");

        Intent statusChangedIntent = new Intent("RSStatusChanged");
        statusChangedIntent.putExtra("provider", provider);
        statusChangedIntent.putExtra("status", status);
        statusChangedIntent.putExtra("extras", extras);
        LocalBroadcastManager.getInstance(this.backgroundContext.getApplicationContext()).sendBroadcast(statusChangedIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        this.currentLocation = location;
    }

    // processCurrentSatellites must run before the extras are added, since it refreshes
    // satellitesInView, satellitesInFix, pDop and the timestamp sent as lastGpsStatuschangedMs.
    private void processLastLocation() {
        Log.d(TAG, "processLastLocation");
        Intent locationChanged = new Intent("RSLocationChanged");

        Bundle extras = new Bundle();
        extras.putParcelable("location", this.currentLocation);

        locationChanged.putExtra("locationBundle", extras);

        processCurrentSatellites();

        locationChanged.putExtra("satellitesInView", this.satellitesInView);
        locationChanged.putExtra("satellitesInFix", this.satellitesInFix);
        locationChanged.putExtra("lastGpsStatuschangedMs", lastGpsOnLocationChangedMs);
        locationChanged.putExtra("pDop", this.pDop);

        LocalBroadcastManager.getInstance(this.backgroundContext.getApplicationContext()).sendBroadcast(locationChanged);
    }

    // Sends RSProviderChanged with status enabled; onProviderDisabled sends the same action with
    // disabled.
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "provider enabled");

        Intent providerChanged = new Intent("RSProviderChanged");
        providerChanged.putExtra("status", "enabled");
        providerChanged.putExtra("provider", provider);
        LocalBroadcastManager.getInstance(this.backgroundContext.getApplicationContext()).sendBroadcast(providerChanged);
    }

    public void onProviderDisabled(String provider){
        Log.d(TAG, "provider disabled");

        Intent providerChanged = new Intent("RSProviderChanged");
        providerChanged.putExtra("status", "disabled");
        providerChanged.putExtra("provider", provider);
        LocalBroadcastManager.getInstance(this.backgroundContext.getApplicationContext()).sendBroadcast(providerChanged);
    }

    // A satellite event triggers a broadcast only for a fix not yet sent whose time is not later
    // than the current clock. Example: a fix stamped 1000 and an event at 1500 give a broadcast
    // and store 1000, and later events are skipped until a fix with a new time arrives.
    @Override
    public void onGpsStatusChanged(int event) {
        lastGpsStatusInchangedMs = System.currentTimeMillis();
        if (currentLocation != null && currentLocation.getTime() != lastLocationMsProcesed && lastGpsStatusInchangedMs >= currentLocation.getTime()) {
            lastLocationMsProcesed = currentLocation.getTime();
            processLastLocation();
        }

    }

    // Position dilution of precision from the geometry of the satellites used in the fix
    private Double getPdop(Vector<GpsSatellite> currentSatellites) {
        Log.d(TAG, "getPdop size: " + currentSatellites.size());
        if (currentSatellites.size() < 4) {
            return null;
        }
        // Each row is the unit line-of-sight vector to one satellite (east, north and up from
        // azimuth and elevation) plus 1 for the receiver clock term. These four unknowns are why
        // at least four satellites are required.
        double[][] posMatrix = new double[currentSatellites.size()][4];
        int i = 0;
        for (GpsSatellite sat : currentSatellites) {
            double azm = Math.toRadians(sat.getAzimuth());
            double elv = Math.toRadians(sat.getElevation());
            posMatrix[i][0] = Math.sin(azm) * Math.cos(elv);
            posMatrix[i][1] = Math.cos(azm) * Math.cos(elv);
            posMatrix[i][2] = Math.sin(elv);
            posMatrix[i][3] = 1.0d;
            ++i;
        }

        // Inverts G transposed times G; the first three diagonal entries are the position variance
        // terms, and the square root of their sum is the PDOP.
        double[][] outputMatrix = Matrix.inverse(Matrix.multiply(Matrix.transpose(posMatrix), posMatrix));

        return Math.sqrt(outputMatrix[0][0] + outputMatrix[1][1] + outputMatrix[2][2]);
    }

    // Walks the current GPS status, counting every satellite reported and collecting those used in
    // the fix, then computes PDOP from the collected ones. Results are stored only after the
    // semaphore was acquired; if the wait is interrupted, the previous values stay.
    private void processCurrentSatellites() {
        GpsStatus status = locationManager.getGpsStatus(null);

        int maxSatellites = status.getMaxSatellites();
        this.lastGpsOnLocationChangedMs = System.currentTimeMillis();
        try {
            Iterable<GpsSatellite> satellites = status.getSatellites();
            gpsStatusChangedSem.acquire();
            Vector<GpsSatellite> currentSatellites = new Vector<>();
            Iterator<GpsSatellite> satI = satellites.iterator();

            int count = 0;
            int usedInFix = 0;
            while (satI.hasNext()) {
                GpsSatellite gpsSatellite = satI.next();

                // A satellite counts toward the fix only if the receiver used it and its
                // signal-to-noise ratio is above zero; only these are passed to getPdop.
                if (gpsSatellite.usedInFix() && gpsSatellite.getSnr() > 0) {
                    usedInFix++;
                    currentSatellites.add(gpsSatellite);
                }

                count++;
                Log.d(TAG, count + " Used In Last Fix (" + usedInFix + ")");

                if (count > maxSatellites) {
                    break;
                }

            }

            Double pDop = getPdop(currentSatellites);
            gpsStatusChangedSem.release();
            this.satellitesInView = count;
            this.satellitesInFix = usedInFix;
            this.pDop = pDop;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG, "Error en acquire semaphore gpsStatusChanged: " + e.getMessage());
        }
    }

    // Cancels all notifications and unregisters both location callbacks, then sets locationManager
    // to null so later calls cannot reach it. Any exception is logged instead of thrown.
    public void stopMyListeners() {
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }

            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            locationManager = null;

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private void closeUserNotification(int id) {
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Chooses the builder by platform level: NotificationCompat below API 11, Notification.Builder
    // from API 11 on.
    public void notifyToUser(String title, String text, boolean launchActivity, int notificationId, boolean playSound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notifyToUserOldDevice(title, text, launchActivity, notificationId, playSound);
        } else {
            notifyToUserNewDevice(title, text, launchActivity, notificationId, playSound);
        }
    }

    private void notifyToUserOldDevice(String title, String text, boolean launchActivity, int notificationId, boolean playSound) {
        try {
            // Builder and manager are created on the first call only; later calls reuse them as
            // built, including the first title, text, sound and launch intent.
            if (mBuilder == null || mNotificationManager == null) {
                String uriSounds = "android.resource://" + this.backgroundContext.getPackageName() + "/" + R.raw.avertion_tone;

                Uri gpsSound = Uri.parse(uriSounds);

                mBuilder =
                        new NotificationCompat.Builder(backgroundContext)
                                .setSmallIcon(R.drawable.ic_alert_rsales)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setLights(Color.rgb(250, 122, 9), 3000, 1000);

                if (playSound) {
                    mBuilder.setSound(gpsSound);
                }

                // When requested, tapping the notification opens the system location settings
                // screen.
                if (launchActivity) {
                    Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    PendingIntent contentIntent = PendingIntent.getActivity(backgroundContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                }

                mNotificationManager = (NotificationManager) backgroundContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            mNotificationManager.notify(notificationId, mBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyToUserNewDevice(String title, String text, boolean launchActivity, int notificationId, boolean playSound) {
        try {
            // On later calls only title and text are updated; sound, color, launch intent and
            // channel stay as set on the first call.
            if (newMBuilder != null && mNotificationManager != null) {
                newMBuilder.setContentTitle(title);
                newMBuilder.setContentText(text);
            } else {
                String uriSounds = "android.resource://" + this.backgroundContext.getPackageName() + "/" + R.raw.avertion_tone;
                Uri gpsSound = Uri.parse(uriSounds);


                newMBuilder =
                        new Notification.Builder(backgroundContext)
                                .setSmallIcon(R.drawable.ic_alert_rsales)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setLights(Color.rgb(250, 122, 9), 3000, 1000);

                if (playSound) {
                    newMBuilder.setSound(gpsSound);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    newMBuilder.setColor(Color.rgb(52, 152, 219));
                }

                if (launchActivity) {
                    Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;

                    // From API 31 a PendingIntent must declare its mutability, so the flag becomes
                    // FLAG_IMMUTABLE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingFlags = PendingIntent.FLAG_IMMUTABLE;
                    }

                    PendingIntent contentIntent = PendingIntent.getActivity(backgroundContext, 0, notificationIntent, pendingFlags);
                    newMBuilder.setContentIntent(contentIntent);
                }

                mNotificationManager = (NotificationManager) backgroundContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // From API 26 a notification without a channel is not shown. The channel's sound
                // and lights take effect only when it is first created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Estado del GPS", NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.rgb(250, 122, 9));
                    if (playSound) {
                        mChannel.setSound(gpsSound, null);
                    }
                    newMBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            // Posting with an existing notificationId replaces that notification instead of adding
            // another.
            mNotificationManager.notify(notificationId, newMBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
