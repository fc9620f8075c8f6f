/*
 * Keeps a set of geographic zones under watch, driven by the system's once-a-minute time tick.
 * enableActiveGeoZones registers the tick receiver and a location listener. Each tick runs doWork,
 * which may start a background sync that pulls zone definitions from the server into the local
 * database. It then stops trackers whose schedule has ended, deletes expired zones, starts
 * ActiveGeoZone trackers for zones now due, pings them, and every few ticks resends stored events
 * one by one. The tracker list is shared by the tick, the sync thread and the send threads, and
 * two one-permit semaphores allow only one sync and one resend chain at a time.
 */
package com.welvoro.geozones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.welvoro.remotesalestouch.ConexionHttp;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.MyCallback;
import com.welvoro.remotesalestouch.RemoteSales;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoZonesManager {

    private final String LOG_TAG = "GeoZonesManager";
    /**
     * Number of minute ticks counted down between resend attempts; processPendings uses it to
     * refill minutesToSendPendings.
     */
    private final int SEND_PENDINGS_INTERVAL = 4;

    private Context mContext;
    /**
     * Both service paths are appended to the user's host to form the full endpoint URL.
     */
    private final String EVENT_SERVICE_URL = "/geozones/new/event/";
    private final String SERVICE_URL = "/geozones/sync/android/";
    private DatabaseHandler mDb;
    /**
     * One permit: sync starts its thread only if it gets the permit, and the thread releases it in
     * finally, so a sync requested while another runs is dropped rather than queued.
     */
    private Semaphore syncLock = new Semaphore(1);
    /**
     * Held for a whole chain of sendPending calls across several threads and released only when
     * the chain passes the end of its list.
     */
    private Semaphore sendPendingsLock = new Semaphore(1);
    /**
     * The minute tick, the sync thread and the send threads all change this list, so it is used
     * only inside this object's synchronized methods.
     */
    private List<ActiveGeoZone> mActiveGeoZones = new ArrayList<>();
    private RSalesLocationListener rSalesLocationListener;
    private BroadcastReceiver mEachMinuteAlarmReceiver;
    private RSalesSensorEventListener rSalesSensorEventListener;
    /**
     * -1 means the countdown has not started; processPendings sets it to SEND_PENDINGS_INTERVAL on
     * the first tick and again each time it wraps past zero.
     */
    private int minutesToSendPendings = -1;

    /**
     * Only stores its collaborators; nothing is registered or started until enableActiveGeoZones
     * is called.
     */
    public GeoZonesManager(Context context, DatabaseHandler db) {
        mContext = context;
        mDb = db;
    }

    /**
     * Both enable calls check for an existing receiver or listener, so calling this twice does not
     * register twice.
     */
    public void enableActiveGeoZones() {
        Log.d(LOG_TAG, "-*-*-*SE LLAMA enableActiveGeoZones*-*-*-");

        enableAlarm();
        enableRSalesLocationListener();
        
        // With no zones stored locally, the pending flag is set before the sync starts, so if that
        // sync fails or is skipped, doWork retries it on later ticks (as long as the user has geo
        // zones active).
        if (mDb.getGeoZonesCount() == 0) {
            CurrentUser user = mDb.getCurrentUser();
            if (user != null) {
                user.setPendingGeoZonesSyncString("Y");
                mDb.updateCurrentUser(user);

                sync();
            }
        }
    }

    /**
     * Stops and cancels every tracker, empties the list, unregisters the tick receiver and stops
     * the location listener; stored zones in the database are left as they are. It is synchronized
     * because stopGeoZonesDueToMultipleDevices calls it from a send thread while ticks may be
     * running.
     */
    public synchronized void disableActiveGeoZones() {
        GeoZone geoZone = null;
        ActiveGeoZone activeGeoZone = null;
        for (int i = 0; i < mActiveGeoZones.size(); i++) {
            activeGeoZone = mActiveGeoZones.get(i);
            geoZone = activeGeoZone.getGeoZone();

            Log.d(LOG_TAG, "Desactiva listeners Zona con geoZoneId: "+geoZone.getGeoZoneId());

            activeGeoZone.stopMyListeners();
            activeGeoZone.cancel();
        }

        // Removing index 0 until the list is empty clears it.
        while (mActiveGeoZones.size() > 0) {
            mActiveGeoZones.remove(0);
        }

        // Nulling the field makes a second call skip this step and lets enableAlarm register a
        // fresh receiver later.
        if (mEachMinuteAlarmReceiver != null) {
            mContext.unregisterReceiver(mEachMinuteAlarmReceiver);
            mEachMinuteAlarmReceiver = null;
        }

        disableRSalesLocationListener();
    }

    /**
     * ACTION_TIME_TICK is broadcast by the system once a minute and can only be received through a
     * receiver registered at runtime like this one. Because no handler is given, onReceive and
     * therefore doWork run on the main thread.
     */
    private void enableAlarm() {
        GeoZonesManager me = this;

        Log.d(LOG_TAG, "enableAlarm");
        if (mEachMinuteAlarmReceiver == null) {
            mEachMinuteAlarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // A null action would throw here; the catch below then logs it.
                        if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                            me.doWork();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            mContext.registerReceiver(mEachMinuteAlarmReceiver, timeFilter);

            Log.d(LOG_TAG, "it has been registered to ACTION_TIME_TICK alarm");

        } else {
            Log.d(LOG_TAG, "alarm already registered");
        }
    }

    /**
     * True from enableAlarm until disableActiveGeoZones unregisters the receiver.
     */
    public boolean isAlarmEnable() {
        return mEachMinuteAlarmReceiver != null;
    }

    private void enableRSalesLocationListener() {
        if (rSalesLocationListener == null) {
            rSalesLocationListener = new RSalesLocationListener(mContext, this);
            rSalesLocationListener.start();
        }
    }

    /**
     * The listener is set to null after cancelling, so a later enable builds a new one instead of
     * restarting a cancelled one.
     */
    private void disableRSalesLocationListener() {
        if (rSalesLocationListener != null) {
            rSalesLocationListener.stopMyListeners();
            rSalesLocationListener.cancel();
            rSalesLocationListener = null;
        }
    }

    /**
     * Runs once per tick, synchronized so it does not interleave with processSyncData or a disable
     * from another thread. Sync only starts a thread, so zones it brings in reach the tracker list
     * on a later tick or through reLoadDataFromDb. Overdue trackers are removed before
     * enableNewActiveGeoZones builds its list of running ids, so that list holds only trackers
     * still running.
     */
    public synchronized void doWork() {
        Log.d(LOG_TAG, "-------Conteo Antes--------");
        Log.d(LOG_TAG, mDb.getGeoZoneAmounts());
        Log.d(LOG_TAG, "ActiveGeoZones activas: " + mActiveGeoZones.size());
        for (ActiveGeoZone a : mActiveGeoZones) {
            Log.d(LOG_TAG, "ActiveGeoZone geoZoneId: " + a.getGeoZone().getGeoZoneId());
        }
        Log.d(LOG_TAG, "------------------------------");

        CurrentUser currentUser = mDb.getCurrentUser();
        // A null user, a user with geo zones off, or no pending flag all skip the sync; the rest
        // of the tick still runs.
        if ( currentUser != null && currentUser.isActiveGeoZones() && currentUser.isPendingGeoZonesSync() ) {
            sync();
        }

        disableOverdueActiveGeoZones();
        removeFinishedGeoZones();
        enableNewActiveGeoZones();
        processActiveGeoZonesPings();
        processPendings();

        Log.d(LOG_TAG, "-------Conteo Despues--------");
        Log.d(LOG_TAG, mDb.getGeoZoneAmounts());
        Log.d(LOG_TAG, "ActiveGeoZones activas: " + mActiveGeoZones.size());
        for (ActiveGeoZone a : mActiveGeoZones) {
            Log.d(LOG_TAG, "ActiveGeoZone geoZoneId: " + a.getGeoZone().getGeoZoneId());
        }
        Log.d(LOG_TAG, "------------------------------");
    }

    /**
     * Setting the pending flag before starting means a sync that fails or finds another sync
     * running is retried by doWork on later ticks.
     */
    public void syncFromPushMessage() {
        CurrentUser user = mDb.getCurrentUser();
        if (user != null) {
            user.setPendingGeoZonesSyncString("Y");
            mDb.updateCurrentUser(user);

            sync();
        }
    }

    /**
     * Asks the database for zones to start and gives each one a new tracker that is added to the
     * list and started. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so currentDay is 0
     * to 6 with Sunday as 0. Times are milliseconds since local midnight: at 08:30:15 nowMsTime is
     * 30,615,000, fromMsTime 30,675,000 and untilMsTime 30,855,000 (08:34:15).
     */
    private void enableNewActiveGeoZones() {
        Calendar calendar = Calendar.getInstance();
        long currentDate = System.currentTimeMillis();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        long nowMsTime, fromMsTime, untilMsTime;

        nowMsTime = getCurrentDayMsTime();
        fromMsTime = nowMsTime + 60000; //+1 minuto
        untilMsTime = fromMsTime + 180000; //+3 minutos

        Log.d(LOG_TAG, "++--**currentDay: " + currentDay);

        // Ids of zones that already have a tracker are passed to the query along with the times.
        int[] activeGeoZones = new int[mActiveGeoZones.size()];
        for (int i = 0; i < mActiveGeoZones.size(); i++) {
            activeGeoZones[i] = mActiveGeoZones.get(i).getGeoZone().getGeoZoneId();
        }

        List<GeoZone> geoZonesToActivate = mDb.getGeoZonesToActivate(activeGeoZones, currentDate, currentDay, nowMsTime, fromMsTime, untilMsTime);
        for (GeoZone g : geoZonesToActivate) {
            ActiveGeoZone activeGeoZone = new ActiveGeoZone(mContext, this, mDb, g);
            mActiveGeoZones.add(activeGeoZone);
            activeGeoZone.start();
        }
    }

    /**
     * Marks a tracker when the current time is before its from date or at or after its until date.
     * Otherwise it is marked when no day entry matches today, or when today's entry has an until
     * time (milliseconds since midnight, as built in processSyncData) at or before the current
     * time of day. For example, an entry ending at 18:00 holds 64,800,000, and at 18:00:00 the
     * current value is also 64,800,000, so the tracker is marked.
     */
    private void disableOverdueActiveGeoZones() {
        ActiveGeoZone ag = null;

        List<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < mActiveGeoZones.size(); i++) {
            ag = mActiveGeoZones.get(i);
            Calendar calendar = Calendar.getInstance();
            long currentTimeMillis = System.currentTimeMillis();
            long geoZoneFromTime = ag.getGeoZone().getGeoZoneFromDate().getTime();
            long geoZoneUntilTime = ag.getGeoZone().getGeoZoneUntilDate().getTime();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            long currentDayMsTime = getCurrentDayMsTime();

            if (geoZoneFromTime > currentTimeMillis || geoZoneUntilTime <= currentTimeMillis) {
                indexes.add(i);
            } else {
                boolean dayFound = false;
                for (GeoAlertDay gad : ag.getGeoAlertDays()) {
                    if (gad.getDay() == currentDay) {
                        // The contains check stops two entries for the same day from adding one
                        // index twice, which would remove a second, unrelated tracker.
                        if (gad.getUntilTime() <= currentDayMsTime && !indexes.contains(i)) {
                            indexes.add(i);
                        }
                        dayFound = true;
                    }
                }
                if (!dayFound) {
                    indexes.add(i);
                }
            }
        }

        // Remove from the end so the remaining indexes stay valid
        for (int j = indexes.size() - 1; j >= 0; j--) {
            disableActiveGeoZoneByIndex(indexes.get(j));
        }
    }

    /**
     * Hands the current time to the database, which deletes the zones it treats as older than
     * that.
     */
    private void removeFinishedGeoZones() {
        long currentTimeMillis = System.currentTimeMillis();
        mDb.deleteGeoZonesOlderThan(currentTimeMillis);
    }

    /**
     * Given currentTimeMillis <= nextPingAt, the condition reduces to pinging whenever
     * currentTimeMillis >= nextPingAt - 120000. With a next ping at 10:00:00, a tracker is pinged
     * on every tick from 09:58:00 on. A zone fresh from sync has its next ping set to its from
     * date, so it is pinged on its first tick as a running tracker.
     */
    private void processActiveGeoZonesPings() {
        long currentTimeMillis = System.currentTimeMillis();
        long nextPingAt;
        for (ActiveGeoZone ag : mActiveGeoZones) {
            nextPingAt = ag.getGeoZone().getGeoZoneNextPingAt().getTime();
            Log.d(LOG_TAG, "geoZone: " + ag.getGeoZone().getGeoZoneId() + " nextPingAt--> "+ nextPingAt);

            // Ping when overdue or within two minutes before the scheduled time
            if ( !(currentTimeMillis <= nextPingAt && (currentTimeMillis < (nextPingAt - 120000) || currentTimeMillis > nextPingAt)) ) {
                ag.ping();
            }
        }
    }

    /**
     * Countdown trace: tick 1 sets -1 to 4 and decrements it to 3. Ticks 2 to 4 bring it to 0.
     * Tick 5 sends and decrements it to -1. Tick 6 refills it to 4 and decrements it to 3. A
     * resend is therefore attempted every fifth tick.
     */
    private void processPendings() {
        Log.d(LOG_TAG, "-->minutesToSendPendings: " + minutesToSendPendings);
        if (minutesToSendPendings == -1) {
            minutesToSendPendings = SEND_PENDINGS_INTERVAL;
        }

        if (minutesToSendPendings == 0) {
            List<PendingGeoEvent> list = mDb.getPendingGeoEvents();
            Log.d(LOG_TAG, "-->pendingGeoEvents amount: " + list.size());
            // If an earlier chain still holds the lock, this round's list is dropped, and the
            // counter still wraps to the next cycle.
            if (sendPendingsLock.tryAcquire()) {
                sendPending(list, 0);
            }
        }
        minutesToSendPendings--;

        Log.d(LOG_TAG, "-->minutesToSendPendings: " + minutesToSendPendings);
    }

    /**
     * Sends one event per step. Each sendEvent runs on its own thread, and its callback calls this
     * method with the next index, so events go out one at a time and in list order. The list is
     * the snapshot taken in processPendings. An empty list releases the lock at once. A failed
     * send moves on to the next event rather than stopping the chain.
     */
    private void sendPending(final List<PendingGeoEvent> pendingGeoEvents, final int index) {
        final GeoZonesManager me = this;
        if (index < pendingGeoEvents.size()) {
            final PendingGeoEvent pendingGeoEvent = pendingGeoEvents.get(index);
            sendEvent(pendingGeoEvent, new MyCallback() {
                @Override
                public void call(boolean sent) {
                    if (sent) pendingGeoEvent.delete(me.mDb);
                    me.sendPending(pendingGeoEvents, index + 1);
                }

                @Override
                public void call(boolean sent, boolean stopped) {
                    // The stopped flag is ignored, so after the stop reply the event is deleted
                    // and the chain keeps going with the remaining events.
                    call(sent);
                }
            });

        } else {
            sendPendingsLock.release();
        }
    }

    /**
     * Synchronized so the list cannot change while each tracker stores its last valid location.
     */
    public synchronized void saveLastValidLocationData() {
        for (ActiveGeoZone ag : mActiveGeoZones) {
            ag.saveLastValidLocation();
        }
    }

    /**
     * Several zones can share one alert id, so every tracker with a matching alert id is collected
     * and removed, highest index first.
     */
    private void disableActiveGeoZoneByGeoAlertId(int code) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < mActiveGeoZones.size(); i++) {
            if (mActiveGeoZones.get(i).getGeoZone().getGeoZoneAlertId() == code) {
                indexes.add(i);
            }
        }
        // Remove from the end so the remaining indexes stay valid
        for (int j = indexes.size() - 1; j >= 0; j--) {
            disableActiveGeoZoneByIndex(indexes.get(j));
        }
    }

    /**
     * Stops the tracker's listeners, cancels it and removes it from the list. An index out of
     * range is logged, and the list is left unchanged.
     */
    private void disableActiveGeoZoneByIndex(int index) {
        try {
            ActiveGeoZone activeGeoZone = mActiveGeoZones.get(index);

            Log.d(LOG_TAG, "Desactiva ActiveGeoZone con geoAlertId: "+ activeGeoZone.getGeoZone().getGeoZoneAlertId() +" y geoZoneId: "+ activeGeoZone.getGeoZone().getGeoZoneId());

            activeGeoZone.stopMyListeners();
            activeGeoZone.cancel();
            mActiveGeoZones.remove(index);

        } catch (ArrayIndexOutOfBoundsException excp) {
            excp.printStackTrace();
        } catch (IndexOutOfBoundsException excp) {
            excp.printStackTrace();
        }
    }

    /**
     * For each deleted alert code, running trackers are stopped before the database rows for that
     * alert are deleted. The orphan day and coordinate cleanup runs only when the deleted list is
     * empty.
     */
    private void processDeletedAlertsByCode(JSONArray deletedAlerts) throws JSONException {
        Log.d(LOG_TAG, "------------Procesa Zonas Eliminadas-------------");

        for (int i = 0; i < deletedAlerts.length(); i++) {
            int code = deletedAlerts.getInt(i);

            disableActiveGeoZoneByGeoAlertId(code);

            Log.d(LOG_TAG, "Zona a eliminar: "+ code);
            mDb.deleteAllGeoZoneByGeoAlertId(code);
        }

        if (deletedAlerts.length() == 0) {
            mDb.deleteOrphanGeoAlertDays();
            mDb.deleteOrphanGeoCoords();
        }
    }

    /**
     * Synchronized with doWork because it changes the tracker list and the stored zones from the
     * sync thread. Deletions are applied before the new or updated zones are saved. Returns true
     * only when the geozones array is non-empty and every entry was read.
     */
    private synchronized boolean processSyncData(JSONObject response) throws JSONException {
        boolean res = false;

        try {
            JSONArray deletedAlerts = response.getJSONArray("deleted_alerts");
            processDeletedAlertsByCode(deletedAlerts);

            JSONArray geozones = response.getJSONArray("geozones");
            for (int i = 0; i < geozones.length(); i++) {
                Boolean notifyEntry = false;
                Boolean notifyExit = false;
                Boolean notifyGpsDisable = false;

                JSONObject obj = geozones.getJSONObject(i);
                JSONObject geoalert = obj.getJSONObject("geoalert");
                JSONArray geo_activealerts = geoalert.getJSONArray("geo_activealerts");
                JSONArray geoalert_days = geoalert.getJSONArray("geoalert_days");
                JSONArray coords = obj.getJSONArray("coords");

                for (int j = 0; j < geo_activealerts.length(); j++) {
                    JSONObject active = geo_activealerts.getJSONObject(j);
                    // alert_type 1, 2 and 3 turn on the entry, exit and GPS-disabled alerts;
                    // other values are ignored.
                    if (active.getInt("alert_type") == 1) {
                        notifyEntry = true;
                    }
                    if (active.getInt("alert_type") == 2) {
                        notifyExit = true;
                    }
                    if (active.getInt("alert_type") == 3) {
                        notifyGpsDisable = true;
                    }
                }

                long currentTime = System.currentTimeMillis();

                int geoZoneId = obj.getInt("id");
                int geoZoneAlertId = geoalert.getInt("id");
                String geoZoneDescription = obj.getString("description");
                double accuracyAllowed = obj.getDouble("accuracy_allowed");
                long fromTime = geoalert.getLong("from_date");
                Date geoZoneFromDate = new Date(fromTime);
                long untilTime = geoalert.getLong("until_date");
                Date geoZoneUntilDate = new Date(untilTime);
                long nextPingTime = geoalert.getLong("from_date");
                Date geoZoneNextPingAt = new Date(nextPingTime);
                Boolean notifyMobileUser = geoalert.getBoolean("notify_mobile_user");
                Boolean isWithin = false;
                // A fresh zone is due for ping at once (its next ping is its start date), starts
                // outside and not initialized, and has no last known date or valid fix (-1, "N").
                Date createdAt = new Date(currentTime);
                Date updatedAt = new Date(currentTime);
                Boolean hasBeenInitialized = false;
                Date lastKnownDate = new Date(-1);
                long lastValidTime = -1;
                String lastValidProvider = "N";

                // Per-zone location-quality thresholds from the server are stored on the zone.
                double location_accuracy_allowed = obj.getDouble("location_accuracy_allowed");
                int min_satellites_amount = obj.getInt("min_satellites_amount");
                double min_pdop = obj.getDouble("min_pdop");

                GeoZone geozone = new GeoZone(geoZoneId, geoZoneAlertId, geoZoneDescription, accuracyAllowed, geoZoneFromDate,
                        geoZoneUntilDate, geoZoneNextPingAt, notifyMobileUser, notifyEntry, notifyExit,
                        notifyGpsDisable, isWithin, createdAt, updatedAt, hasBeenInitialized, true,
                        lastKnownDate, 0.0, 0.0, -1, -1, lastValidTime, lastValidProvider,
                        location_accuracy_allowed, min_satellites_amount, min_pdop);

                GeoAlertDay geoalertDay;
                for (int k = 0; k < geoalert_days.length(); k++) {
                    JSONObject geoalert_day = geoalert_days.getJSONObject(k);

                    // from_time and until_time are multiplied by 1000, so they are read as seconds
                    // since the epoch. Only the hour, minute and second in the device's default
                    // time zone are kept, giving milliseconds since local midnight on the same
                    // scale as getCurrentDayMsTime. A value whose local clock reading is 14:05:30
                    // becomes 14*3,600,000 + 5*60,000 + 30*1,000 = 50,730,000.
                    Date fromTimeDate = new Date( geoalert_day.getLong("from_time") * 1000);
                    Date untilTimeDate = new Date( geoalert_day.getLong("until_time") * 1000);
                    long fromTimeMsTime, untilTimeMsTime;
                    Calendar calendar;

                    calendar = Calendar.getInstance();
                    calendar.setTime(fromTimeDate);
                    fromTimeMsTime = 0;
                    fromTimeMsTime += calendar.get(Calendar.HOUR_OF_DAY) * 3600000; //Hours to Milliseconds
                    fromTimeMsTime += calendar.get(Calendar.MINUTE) * 60000; //Minutes to Milliseconds
                    fromTimeMsTime += calendar.get(Calendar.SECOND) * 1000; //second to Milliseconds

                    calendar = Calendar.getInstance();
                    calendar.setTime(untilTimeDate);
                    untilTimeMsTime = 0;
                    untilTimeMsTime += calendar.get(Calendar.HOUR_OF_DAY) * 3600000; //Hours to Milliseconds
                    untilTimeMsTime += calendar.get(Calendar.MINUTE) * 60000; //Minutes to Milliseconds
                    untilTimeMsTime += calendar.get(Calendar.SECOND) * 1000; //second to Milliseconds

                    int geoAlertDayId = geoalert_day.getInt("id");
                    // Day entries and coordinates are keyed by the zone id, not the alert id.
                    int geoZoneAlertDayId = geozone.getGeoZoneId();
                    int day = geoalert_day.getInt("day");
                    geoalertDay = new GeoAlertDay(geoAlertDayId, geoZoneAlertDayId, day, fromTimeMsTime, untilTimeMsTime);

                    geozone.updateOrInsertGeoAlertDay(geoalertDay);
                }

                GeoCoord geoCoord;
                for (int k = 0; k < coords.length(); k++) {
                    JSONObject geoCoords = coords.getJSONObject(k);

                    int geoCoordId = geoCoords.getInt("id");
                    int geoCoordZoneId = geozone.getGeoZoneId();
                    double latitude = geoCoords.getDouble("latitude");
                    double longitude = geoCoords.getDouble("longitude");

                    geoCoord = new GeoCoord(geoCoordId, geoCoordZoneId, latitude, longitude);

                    geozone.addGeoCoord(geoCoord);
                }

                // A zone is saved only if both the zone and its alert are active; an inactive one
                // is not written here.
                if (obj.getBoolean("is_active") && geoalert.getBoolean("is_active")) {
                    geozone.save(mDb, true);
                }

                //Search on the "mActiveGeoZones" and re-load data
                for (ActiveGeoZone activeGeoZone : mActiveGeoZones) {
                    // Matching trackers reload from the database even when the zone was not saved
                    // just above.
                    if (activeGeoZone.getGeoZone().getGeoZoneId() == geozone.getGeoZoneId()) {
                        activeGeoZone.reLoadDataFromDb();
                    }
                }
            }

            // A JSONException part way through leaves the earlier zones saved and is passed on, so
            // sync keeps the pending flag and the next tick syncs again.
            if (geozones.length() > 0) res = true;

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return res;
    }

    /**
     * The thread object is built first but started only if the permit is taken; otherwise this
     * call does nothing. The thread releases the permit in finally whatever happens inside it.
     */
    public void sync() {
        final GeoZonesManager me = this;


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    // The time is taken before the request, and that earlier time is what gets
                    // stored as the last sync time.
                    Date date = new Date(System.currentTimeMillis());
                    JSONObject response;

                    Log.d(LOG_TAG, "Antes de getDataFromServer");
                    response = getDataFromServer();
                    Log.d(LOG_TAG, "Después de getDataFromServer");

                    if (response != null) {

                        Log.d(LOG_TAG, response.toString());
                        try {
                            // A reply with success false changes nothing, so the pending flag
                            // stays set and the sync is retried.
                            if (response.getBoolean("success")) {
                                // A JSONException thrown here is caught below, before the user is
                                // updated, so the pending flag stays set.
                                boolean processed = me.processSyncData(response);
                                boolean geozonesProcessedSuccessful = false;
                                CurrentUser user = me.mDb.getCurrentUser();

                                // processed is true only when at least one zone came back, so an
                                // empty reply does not move the last sync time.
                                if (processed) {
                                    user.setLastGeoZonesSync(date.getTime());
                                    geozonesProcessedSuccessful = true;
                                }

                                // Any response with success true that was read in full clears the
                                // pending flag, even an empty one, so doWork stops retrying the sync.
                                if (user.isPendingGeoZonesSync()) {
                                    user.setPendingGeoZonesSyncString("N");
                                    geozonesProcessedSuccessful = true;
                                }

                                // The user is written back only if the sync time or the pending
                                // flag changed.
                                if (geozonesProcessedSuccessful) me.mDb.updateCurrentUser(user);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(LOG_TAG, "response nula");
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    me.syncLock.release();
                }
            }
        });

        if (syncLock.tryAcquire()) {
            thread.start();
        }
    }

    /**
     * Sends a GET with the company, user, password, device id, the last sync time in GMT-05 and
     * the comma-separated alert ids held locally. The device id falls back to "N" if the lookup
     * throws. The url string is only built for the log; the request takes its parameters from the
     * two arrays passed below. Returns null when there is no reply or the reply is not valid JSON.
     */
    private JSONObject getDataFromServer() {
        ConexionHttp conexionHttp;
        String response;
        JSONObject obj = null;

        String activeAlerts = getCurrentActiveAlerts();
        String deviceId = "N";
        try {
            deviceId = RemoteSales.getDeviceId_2();
        } catch (Exception e) {
            e.printStackTrace();
        }

        CurrentUser user = mDb.getCurrentUser();
        Date lastGeoZonesSync = new Date(user.getLastGeoZonesSync());
        String last_sync_date = getFormatedDate(lastGeoZonesSync);

        String url = "company_code=" + user.getCompanyCode() + "&user_code=" + user.getCode() + "&password=***" + "&imei=" + deviceId + "&last_sync_date=" + last_sync_date + "&alert_codes=" + activeAlerts;

        String baseUrl = user.getRsalesForceHost() + SERVICE_URL;
        Log.d(LOG_TAG,"-->url: " + baseUrl);

        conexionHttp = new ConexionHttp(baseUrl);
        Log.d(LOG_TAG,"-->params: " + url);

        response = conexionHttp.conexionNewGET(new String[] { "company_code", "user_code", "password", "imei", "last_sync_date", "alert_codes" }, new String[] { user.getCompanyCode(), user.getCode(), user.getPassword(), deviceId, last_sync_date, activeAlerts });
        try {
            Log.d(LOG_TAG, "geozones sync service response: " + response);
            if (response != null) {
                obj = new JSONObject(response);
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "geozones sync service error: " + e.getMessage());
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Posts one event on a new thread and reports through the callback on that thread. A success
     * reply calls call(true, false). A reply with status 403 and internal code 5555 calls
     * call(true, true) and then stops all geo zone tracking. Any other reply, an unparsable or
     * null reply, or an exception saves the event to the database and calls call(false, false).
     */
    public void sendEvent(final PendingGeoEvent pendingGeoEvent, final MyCallback callBack) {
        final GeoZonesManager me = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                ConexionHttp conexionHttp;
                String response;
                String deviceId = "N";
                String url = "";

                try {
                    CurrentUser user = me.mDb.getCurrentUser();

                    try {
                        deviceId = RemoteSales.getDeviceId_2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d(LOG_TAG, "++++++ sendEvent " + pendingGeoEvent.getEventType() + " GeoAlert " + pendingGeoEvent.getGeoAlertId() + "+++++++");

                    url = user.getRsalesForceHost() + me.EVENT_SERVICE_URL;

                    Log.d(LOG_TAG, "url: " + url);
                    Log.d(LOG_TAG, "--> " + pendingGeoEvent);

                    conexionHttp = new ConexionHttp(url);

                    // Heading, speed, battery and distance are sent with two decimals, and the
                    // generated date is sent in the same GMT-05 format as the sync date.
                    response = conexionHttp.conexionPOST(new String[] {
                            "company_code", "user_code", "password", "imei", "event_type", "location_type", "latitude", "longitude",
                            "accuracy", "altitude", "altitude_accuracy", "heading", "speed", "battery", "generated_date", "geoalert_day",
                            "app_version", "distance_to_zone", "is_mock_location", "tracking" },
                            new String[] {
                            user.getCompanyCode(),
                            user.getCode(),
                            user.getPassword(),
                            deviceId,
                            Integer.toString(pendingGeoEvent.getEventType()),
                            Integer.toString(pendingGeoEvent.getLocationType()),
                            Double.toString(pendingGeoEvent.getLatitude()),
                            Double.toString(pendingGeoEvent.getLongitude()),
                            Integer.toString(pendingGeoEvent.getAccuracy()),
                            Double.toString(pendingGeoEvent.getAltitude()),
                            Integer.toString(pendingGeoEvent.getAltitudeAccuracy()),
                            me.getFormatedDouble(pendingGeoEvent.getHeading()),
                            me.getFormatedDouble(pendingGeoEvent.getSpeed()),
                            me.getFormatedDouble(pendingGeoEvent.getBattery()),
                            me.getFormatedDate(pendingGeoEvent.getGeneratedDate()),
                            Integer.toString(pendingGeoEvent.getGeoAlertId()),
                            pendingGeoEvent.getApp_version(),
                            me.getFormatedDouble(pendingGeoEvent.getDistance_to_zone()),
                            Boolean.toString(pendingGeoEvent.isMockLocation()),
                            pendingGeoEvent.getTrackingData()
                    }, true);

                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);

                            // Each key is checked with has before it is read, so a reply without
                            // these keys falls through to the save branch instead of throwing.
                            if (obj.has("success") && obj.getBoolean("success")) {
                                callBack.call(true, false);
                            } else if (obj.has("status") && obj.getInt("status") == 403 && obj.has("internal_code") && obj.getInt("internal_code") == 5555) {
                                callBack.call(true, true);
                                // Runs after the callback has returned, so inside a resend chain
                                // the next send has already been started on its own thread.
                                me.stopGeoZonesDueToMultipleDevices();
                            } else {
                                pendingGeoEvent.save(me.mDb);
                                callBack.call(false, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            pendingGeoEvent.save(me.mDb);
                            callBack.call(false, false);
                        }
                    } else {
                        pendingGeoEvent.save(me.mDb);
                        callBack.call(false, false);
                    }

                    Log.d(LOG_TAG, "RESPUESTA sendEvent GeoZone " + pendingGeoEvent.getGeoAlertId() + "-----> " + response);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "ERROR sendEvent GeoZone: " + e.getMessage());
                    e.printStackTrace();
                    pendingGeoEvent.save(me.mDb);
                    callBack.call(false, false);
                }
            }
        });
        thread.start();
    }

    /**
     * Switching the user's active flag off stops doWork from syncing again. It then tears down the
     * trackers and the tick receiver and deletes every stored zone, so tracking resumes only
     * through enableActiveGeoZones after a new sync.
     */
    public void stopGeoZonesDueToMultipleDevices() {
        CurrentUser user = mDb.getCurrentUser();
        if (user != null && user.isActiveGeoZones()) {
            user.setActiveGeoZones("N");
            mDb.updateCurrentUser(user);
        }

        disableActiveGeoZones();
        mDb.deleteAllGeoZones();

        Log.d(LOG_TAG, "SE DETIENE SEGUIMIENTO ZONAS DE INFLUENCIA POR MÚlTIPLES DISPOSITIVOS");
    }

    /**
     * Joins the alert id of every stored zone with commas, without removing duplicates: zones with
     * alert ids 7, 7 and 9 give "7,7,9", and an empty database gives "".
     */
    private String getCurrentActiveAlerts() {
        String alertCodes = "";

        List<GeoZone> geoZones = mDb.getAllGeoZones();
        for (int i = 0; i < geoZones.size(); i++) {
            alertCodes += geoZones.get(i).getGeoZoneAlertId();
            if (i < geoZones.size() - 1) {
                alertCodes += ",";
            }
        }
        return alertCodes;
    }

    /**
     * Always writes times in the fixed GMT-05 zone, whatever zone the device uses; an instant that
     * is 15:00:00 UTC appears as 10:00:00. A new formatter is made on each call, so the sync and
     * send threads never share one.
     */
    private String getFormatedDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-05"));

        return sdf.format(date);
    }

    /**
     * Locale.UK gives a dot as the decimal separator whatever the device locale; 12.3456 becomes
     * "12.35".
     */
    private String getFormatedDouble(double n) {
        return String.format(Locale.UK, "%.2f", n);
    }

    /**
     * Returns milliseconds since local midnight, with the millisecond field dropped, ranging from
     * 0 to 86,399,000. That fits in int, so the int products cannot overflow. At 08:30:15 the
     * result is 8*3,600,000 + 30*60,000 + 15*1,000 = 30,615,000.
     */
    public long getCurrentDayMsTime() {
        Calendar calendar = Calendar.getInstance();
        long msTime = 0;
        msTime += calendar.get(Calendar.HOUR_OF_DAY) * 3600000; //Hours to Milliseconds
        msTime += calendar.get(Calendar.MINUTE) * 60000; //Minutes to Milliseconds
        msTime += calendar.get(Calendar.SECOND) * 1000; //second to Milliseconds
        return msTime;
    }
}
