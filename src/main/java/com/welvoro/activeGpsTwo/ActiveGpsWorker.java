/*
 * Runs as periodic WorkManager work that, on each run, schedules location requests when tracking
 * is enabled for the current user at the current time, and then uploads pending stored positions
 * to the company server. Two upload passes run side by side, one for positions stored for GPS One
 * and one for GPS Two. Each pass checks the network, reads its pending rows, serializes them,
 * posts them, and deletes those rows only after a successful reply. The GPS Two pass first groups
 * positions by user, drops jumps and inaccurate points, and collapses each time window into a
 * single point carrying the path of the others. The static methods schedule, cancel and inspect
 * the work under one shared unique name and tag, and the run completes when both passes have
 * reported back through a shared two-step countdown.
 */
package com.welvoro.activeGpsTwo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.maps.android.PolyUtil;
import com.welvoro.activeGps.ActiveGps;
import com.welvoro.activeGps.Position;
import com.welvoro.remotesalestouch.ConexionHttp;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.FinishCallback;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.RemoteSales;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/* Responsabilidades:
   1 - Activar el proceso de solicitar pos.
   2 - Enviar pendientes al server.
*/
public class ActiveGpsWorker extends ListenableWorker {
    /**
     * Rebuilt by setFinishCallback at the start of each run, and read by both upload passes and
     * their network callbacks to report completion.
     */
    private FinishCallback finishCallback;
    /**
     * Shared database handle taken from DatabaseHandler.getInstance. It supplies the current user
     * and the pending positions, and it deletes rows after an upload.
     */
    private final DatabaseHandler mDb;

    private static final String UNIQUE_WORK_NAME = "WORKER_LOCATION_MAIN";
    private static final String TAG = "ActiveGpsWorker";
    /**
     * 1000 × 60 × 15 = 900000 ms, which is 15 minutes. getPositionsByWindow adds this to the first
     * position of a window to get that window's closing time.
     */
    private static final long TIME_WINDOW_INTERVAL_MS = 1000 * 60 * 15;
    private static final int MAX_AMOUNT_POSITIONS_BY_PROCESSED_POSITION = 50;
    /**
     * Speed limit used by hasLocationJump when the distance is at or below MIN_AIRPLANE_DISTANCE.
     * It is compared with the value from ActiveGpsTwoUtils.getAvSpeed.
     */
    private static final double AV_CAR_SPEED = 2; //m/s ~ 7km/h
    /**
     * Speed limit used by hasLocationJump only when the distance is greater than
     * MIN_AIRPLANE_DISTANCE.
     */
    private static final double AV_AIRPLANE_SPEED = 13; //m/s ~ 46.8km/h
    /**
     * Threshold compared with the result of getDistanceFromLatLonInKm to choose which speed limit
     * applies.
     */
    private static final double MIN_AIRPLANE_DISTANCE = 195;
    private static final int MIN_ALLOWED_ACCURACY = 400; //mts
    /**
     * Used as the repeat interval of the periodic request. Fifteen minutes is the shortest
     * interval WorkManager allows for periodic work.
     */
    private static final int MIN_INTERVAL_MINS = 15;
    /**
     * Value placed under REQUEST_MODE in the one-time request built by
     * processActiveGpsOldPendings.
     */
    private static final int REQUEST_FOR_PROCESS_PENDINGS = 1;


    /**
     * Inserted between the user's host and company code. For host H and company C, the full
     * address becomes H/servicios/C/guardar.asmx/RecorridoFullInsert7.
     */
    private final String baseUrl = "/servicios/";
    private static final String SERVICE_URL = "/guardar.asmx/RecorridoFullInsert7";
    /**
     * Kept across calls so that notifyToUserNewDevice builds on the same builder each time. The
     * notification manager below is cached the same way.
     */
    private NotificationCompat.Builder newMBuilder = null;
    private NotificationManager mNotificationManager = null;

    public ActiveGpsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mDb = DatabaseHandler.getInstance(context);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The returned future completes with success once both upload passes have called
        // onSuccess, or with the exception passed to onFailure.
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // Must run before either pass, because each pass calls finishCallback and
                    // would dereference a missing callback otherwise.
                    this.setFinishCallback(completer);

                    Log.d(TAG, "ActiveGpsWorker activado");

                    // Runs synchronously before the uploads, so the location requests are enqueued
                    // or cancelled even when there is no current user or no network.
                    activeLocationListenerOnWorker();

                    // Each process method calls finishCallback.onSuccess once, also when there is
                    // no current user; the work completes when both have.
                    processPendingLocationsGpsOne();

                    processPendingLocations();

                    // If WorkManager cancels the future, this listener runs inline on the thread
                    // that cancels it and tries to set a success result.
                    completer.addCancellationListener(
                        () -> completer.set(Result.success()),
                        Runnable::run);
                    // You can return whatever you want here. This string is used in logging.
                    return "AsyncApi.load operation";
                });
    }

    /**
     * Counts down from 2, one step per upload pass. For example, the GPS One pass calls onSuccess
     * and the count becomes 1, so nothing happens yet; when the GPS Two pass follows, the count
     * reaches 0 and the work is marked successful.
     */
    private void setFinishCallback(CallbackToFutureAdapter.Completer<Result> completer) {
        final AtomicInteger pendingPasses = new AtomicInteger(2);
        this.finishCallback = new FinishCallback() {
            @Override
            public void onFailure(Exception e) {
                completer.setException(e);
            }

            @Override
            public void onSuccess() {
                // decrementAndGet is atomic, so the two network callbacks can report from
                // different threads and only the one that reaches zero sets the result.
                if (pendingPasses.decrementAndGet() == 0) {
                    completer.set(Result.success());
                }
            }
        };
    }

    /**
     * Tracking must be enabled both for the user and for the current time for the requests to go
     * out; if either check fails, every location request is cancelled instead.
     */
    private void activeLocationListenerOnWorker() {
        Log.d(TAG, "activeLocationListenerOnWorker before validation");

        CurrentUser currentUser = mDb.getCurrentUser(true);
        if (ActiveGpsTwoUtils.isActiveGpsEnableToCurrentUser(currentUser) && ActiveGpsTwoUtils.isActiveGpsEnableAtCurrentTime(currentUser)) {
            Log.d(TAG, "activeLocationListenerOnWorker passed validation");
            // Three requests are enqueued: one with the defaults, then GET_LOCATION_1 after 5
            // minutes and GET_LOCATION_2 after 10 minutes, both with REQUEST_MODE 2. Together with
            // this worker's 15-minute period, these spread the requests across each cycle.
            LocationListenerWorker.enqueueUniqueSelf(getApplicationContext());
            LocationListenerWorker.enqueueUniqueSelf(
                    getApplicationContext(),
                    "GET_LOCATION_1",
                    5,
                    TimeUnit.MINUTES,
                    new Data.Builder()
                            .putInt("REQUEST_MODE", 2)
                            .build()
            );

            LocationListenerWorker.enqueueUniqueSelf(
                    getApplicationContext(),
                    "GET_LOCATION_2",
                    10,
                    TimeUnit.MINUTES,
                    new Data.Builder()
                            .putInt("REQUEST_MODE", 2)
                            .build()
            );
            return;
        }

        // Reached whenever tracking is disabled for the user or outside the allowed time, so that
        // listener work queued by earlier runs stops.
        LocationListenerWorker.cancelAllWork(getApplicationContext());
    }

    /**
     * Starts the GPS Two pass. Without a current user there is no host to check against, so the
     * pass counts as finished at once.
     */
    public void processPendingLocations() {
        Log.d(TAG, "[GPS 2] before isNetworkAvailable");
        // Counted as one of the two required onSuccess calls; skipping it would leave the work
        // unfinished.
        if (mDb.getCurrentUser() == null) {
            finishCallback.onSuccess();
            return;
        }
        //canal para validar la red, para luego enviar en el canal de positivo
        ActiveGpsTwoUtils.isNetworkAvailable(mDb.getCurrentUser().getHost(), getApplicationContext(), this::isNetworkAvailableProcessPendingLocations);
    }

    /**
     * Network callback for the GPS Two pass. When the network is down, nothing is read or sent,
     * and the pending rows stay for the next run.
     */
    private void isNetworkAvailableProcessPendingLocations(boolean isAvailable) {
        Log.d(TAG, "[GPS 2] isNetworkAvailable: " + isAvailable);
        if (isAvailable) {
            List<Position> allProcessedPositions = new ArrayList<>();

            //Position processedPositions would contain one processed point per window (15 minutes)
            List<Position> allPositionsToActiveGpsTwo = mDb.getAllPositionsToActiveGpsTwo();
            Log.d(TAG, "[GPS 2] ----------------------PENDIENTES (" + allPositionsToActiveGpsTwo.size() + ")----------------------");
            // An empty table skips the serialization and the request entirely, and still falls
            // through to onSuccess.
            if (allPositionsToActiveGpsTwo.size() > 0) {
                //list of lists of posiitons, separated by user
                List<List<Position>> allPostionsByUsers = getPositionsByUser(allPositionsToActiveGpsTwo);
                Log.d(TAG, "[GPS 2] allPostionsByUsers: " + allPostionsByUsers.size());

                //We create the processed points for each user
                for (List<Position> positionsByUser : allPostionsByUsers) {
                    Log.d(TAG, "[GPS 2] positionsByUser: " + positionsByUser.size());
                    List<Position> betterPositions = getBetterPositions(positionsByUser);
                    Log.d(TAG, "[GPS 2] betterPositions: " + betterPositions.size());
                    List<Position> processedPositions = getProcessedPositions(betterPositions);
                    Log.d(TAG, "[GPS 2] processedPositions: " + processedPositions.size());

                    //We get the position which correspondes to an event
                    List<Position> eventPositions = getEventPositions(positionsByUser);
                    // Events are taken from the full list for the user rather than from
                    // betterPositions, which holds no events. This means an event is never dropped
                    // by the accuracy or jump filters.
                    Log.d(TAG, "[GPS 2] eventPositions: " + eventPositions.size());

                    // The payload holds each user's processed points followed by that user's
                    // events, with users in the order they first appear in the pending list.
                    allProcessedPositions.addAll(processedPositions);
                    allProcessedPositions.addAll(eventPositions);
                }

                Log.d(TAG, "[GPS 2] allProcessedPositions: " + allProcessedPositions.size());
                //Serialize positions to send to server and send them

                String serializedLocationsData = ActiveGpsTwoUtils.serializeLocationsDataToServer(allProcessedPositions, ActiveGpsTwoUtils.getAppVersionName(getApplicationContext(), mDb.getCurrentUser()), Float.toString(ActiveGpsTwoUtils.getBatteryLevel(getApplicationContext())));
                Log.d(TAG, "[GPS 2] serializedLocationsData: " + serializedLocationsData);
                // Blocking HTTP call made inside the network callback. A false result covers a
                // null reply, a rejected reply and any thrown exception alike.
                boolean sendLocationsDataResult = sendLocationsDataToServer(serializedLocationsData);

                if (sendLocationsDataResult) {
                    Log.d(TAG, "[GPS 2] Se enviaron los pendientes, ahora los va a borrar");
                    //Here we delete all old positions data
                    for (Position position : allPositionsToActiveGpsTwo) {
                        // Every fetched row is deleted, including the ones filtered out as jumps
                        // or merged into a window, since their data went out inside the processed
                        // point's path.
                        mDb.deletePendingGpsByDateAndType(position.getDate(), position.getLine1Number());
                    }
                } else {
                    Log.d(TAG, "[GPS 2] Envio FAIL");
                }
            }
            // This marker is logged only when the network was available.
            Log.d(TAG, "[GPS 2] --------------------------------------------------------");
        }
        // Both network callbacks end here; the work completes when the second of them does.
        finishCallback.onSuccess();
    }

    /**
     * Same entry logic as processPendingLocations, but it leads to the GPS One callback, which
     * sends the rows unfiltered.
     */
    public void processPendingLocationsGpsOne() {
        Log.d(TAG, "[GPS 1] before isNetworkAvailable Gps - One");
        if (mDb.getCurrentUser() == null) {
            finishCallback.onSuccess();
            return;
        }
        //canal para validar la red, para luego enviar en el canal de positivo
        ActiveGpsTwoUtils.isNetworkAvailable(mDb.getCurrentUser().getHost(), getApplicationContext(), this::isNetworkAvailableProcessPendingLocationsGpsOne);
    }

    /**
     * Network callback for the GPS One pass. It reports completion through the shared countdown
     * whether or not anything was sent.
     */
    private void isNetworkAvailableProcessPendingLocationsGpsOne(boolean isAvailable) {
        Log.d(TAG, "[GPS 1] isNetworkAvailable: " + isAvailable);
        if (isAvailable) {
            List<Position> allProcessedPositions = new ArrayList<>();

            List<Position> allPositionsToActiveGpsOne = mDb.getAllPositionsToActiveGpsOne();
            Log.d(TAG, "[GPS 1] ----------------------PENDIENTES (" + allPositionsToActiveGpsOne.size() + ")----------------------");
            if (allPositionsToActiveGpsOne.size() > 0) {
                //list of lists of posiitons, separated by user
                List<List<Position>> allPostionsByUsers = getPositionsByUser(allPositionsToActiveGpsOne);
                Log.d(TAG, "[GPS 1] allPostionsByUsers: " + allPostionsByUsers.size());

                for (List<Position> positionsByUser : allPostionsByUsers) {
                    Log.d(TAG, "[GPS 1] positionsByUser: " + positionsByUser.size());
                    // GPS One positions are sent as stored, grouped only by user, with no window,
                    // accuracy or event filtering.
                    allProcessedPositions.addAll(positionsByUser);
                }

                Log.d(TAG, "[GPS 1] allProcessedPositions: " + allProcessedPositions.size());
                //Serialize positions to send to server and send them

                String serializedLocationsData = ActiveGpsTwoUtils.serializeLocationsDataToServer(allProcessedPositions, ActiveGpsTwoUtils.getAppVersionName(getApplicationContext(), mDb.getCurrentUser()), Float.toString(ActiveGpsTwoUtils.getBatteryLevel(getApplicationContext())));
                Log.d(TAG, "[GPS 1] serializedLocationsData: " + serializedLocationsData);
                boolean sendLocationsDataResult = sendLocationsDataToServer(serializedLocationsData);

                if (sendLocationsDataResult) {
                    Log.d(TAG, "[GPS 1] Se enviaron los pendientes, ahora los va a borrar");
                    //Here we delete all old positions data
                    for (Position position : allPositionsToActiveGpsOne) {
                        // Runs only when the server reported success, so a failed send leaves
                        // every row in place for the next run.
                        mDb.deletePendingGpsByDateAndType(position.getDate(), position.getLine1Number());
                    }
                } else {
                    Log.d(TAG, "[GPS 1] Envio FAIL");
                }
            }
        }

        // Reached on every path of this callback, including when the network is down or the table
        // is empty.
        finishCallback.onSuccess();
    }

    /**
     * Envia al server las positions ya serializadas.
     * Retorna true solo si el server responde con success.
     */
    private boolean sendLocationsDataToServer(String serializedLocationsData) {
        // The outer try turns any failure while building the request or posting it into a false
        // result, so the caller keeps its pending rows.
        ConexionHttp mConex = null;

        try {
            CurrentUser mCurrentUser = mDb.getCurrentUser();

            //Obtengo version de la app a enviar
            String appVersion = ActiveGpsTwoUtils.getAppVersionName(getApplicationContext(), mDb.getCurrentUser());

            //Obtengo el imei
            String deviceId = ActiveGpsTwoUtils.getDeviceId(getApplicationContext());

            // The Imei field carries the app version and the device id joined by a hyphen, not the
            // device id alone.
            String sImei = appVersion + "-" + deviceId;
            String[] pNameValues = new String[]{"Empresa", "Usuario", "Imei", "locations", "RSALES_TOKEN"};
            String[] pValues = new String[]{mCurrentUser.getCompanyCode(), mCurrentUser.getCode(), sImei, serializedLocationsData, mCurrentUser.getRsalesToken()};
            String sHost = mCurrentUser.getHost();
            String sCompanyCode = mCurrentUser.getCompanyCode();
            // Host and company code both come from the current user. If there is no current user,
            // the dereference throws and the outer catch returns false.
            String sUrl = sHost + this.baseUrl + sCompanyCode + SERVICE_URL;
            mConex = new ConexionHttp(sUrl);

            // A null reply is treated as a failed send.
            String strRet = mConex.conexionPOST(pNameValues, pValues, true);

            if (strRet == null) {
                //La respuesta fue nula
                Log.d(TAG, "La respuesta fue nula");
                return false;
            }

            try {
                Log.d(TAG, "Locations Sent: " + serializedLocationsData);
                // The reply is XML. Its "string" element holds the JSON text that is parsed on the
                // next line.
                String responseStr = ActiveGps.parseXmlToStringResponse(strRet, "string");
                JSONObject response = new JSONObject(responseStr);
                Log.d(TAG, "Respuesta Server: " + response.toString());
                // success must be present and true. Any other JSON, including one with no success
                // key, ends in the final return false.
                if (response.has("success") && response.getBoolean("success")) {
                    Log.d(TAG, "Responde satisfactoriamente");
                    return true;
                } else if (response.has("status") && (response.getInt("status") == 403) && response.has("internal_code") && response.getInt("internal_code") == 8889){
                    Log.d(TAG, "Responde con internal code 8889");
                    return false;
                } else if (response.has("status") && (response.getInt("status") == 403) && response.has("internal_code") && response.getInt("internal_code") == 8890) {
                    Log.d(TAG, "Responde con internal code 8890");
                    mDb.deleteAllPendingGps();
                    mDb.deleteCurrentUser();
                    return false;
                }
                Log.d(TAG, "Responde con success false");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Se produce un error (1): " + e.getMessage());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Se produce un error (2): " + e.getMessage());
            return false;
        }
    }





    // >--------------- GETTERS ------------------<

    protected List<List<Position>> getPositionsByUser(List<Position> positions) {
        // Groups positions into one list per company and user pair, keeping first-seen order for
        // both the groups and their members. For example, with inputs A1, B1, A2 keyed by pair,
        // the result is [[A1, A2], [B1]].
        Map<String, Integer> userIndex = new HashMap<>();
        List<List<Position>> userPostions = new ArrayList<>();

        String separator = "-";
        String key;
        Integer index;
        for (Position position : positions) {
            // The key is the company and the user joined by a hyphen, so the same user code under
            // two companies forms two separate groups.
            key = position.getCompany() + separator + position.getUser();

            // The first position for a key opens a new list and records its index. Later positions
            // for the same key are appended through that index.
            if (!userIndex.containsKey(key)) {
                //we created a new list to save positions for this user
                List<Position> newList = new ArrayList<>();
                newList.add(position);

                //we keep track of the index of this array
                index = userPostions.size();
                userIndex.put(key, index); //we add the position to the list

                userPostions.add(newList); //we add the list that will contain the positions of this user
            } else {
                // The index was stored when the key was first seen, so get returns the position of
                // that user's list in userPostions.
                index = userIndex.get(key);
                try {
                    userPostions.get(index).add(position); //we add the position to the list
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return userPostions;
    }

    /**
     * Turns each time window into one point: the window's last position, carrying the encoded path
     * and the timing data of the positions before it. A window with a single position gets an
     * empty location list and an empty pathData.
     */
    protected List<Position> getProcessedPositions(List<Position> positions) {
        List<Position> processedPostions = new ArrayList<>();
        String pathData; //"time;locationTime;accuracy|time;locationTime;accuracy|...."
        List<List<Position>> windows = getPositionsByWindow(positions);
        int i = 0, windowSize;
        for (List<Position> window : windows) {
            // This holds the index of the last element, not the size. It lets the loop below skip
            // exactly the final position, which becomes the processed point.
            windowSize = window.size() - 1;
            i = 0;

            StringBuilder builderPostionsSnap = new StringBuilder();
            List<LatLng> locations = new ArrayList<>();

            //the last position in the window will be our processed position
            Position processedPosition = window.get(window.size() - 1);
            // For a window [A, B, C], A and B feed the path and pathData, and C receives them.
            for (Position position : window) {
                // Every position except the last contributes a LatLng to the encoded polyline and
                // one time;locationTime;accuracy entry.
                if (i != windowSize) {
                    locations.add(new LatLng(position.getLatitudeAsDoubleType(), position.getLongitudeAsDoubleType()));

                    if (builderPostionsSnap.length() > 0) {
                        builderPostionsSnap.append("|"); //Add separator
                    }
                    // The US locale forces a dot as the decimal separator, and "#.##" keeps at
                    // most two decimals and drops trailing zeros. For example, 12.5 is written as
                    // 12.5 and 3.0 is written as 3.
                    builderPostionsSnap.append(position.getTime()).append(";").append(position.getLocationTime()).append(";").append(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(position.getAccuracyAsDoubleType())); // 2 posiciones decimales
                }

                i++;
            }

            // Set encoded locations of the window positions, except the processed one
            processedPosition.setTrackingPath(PolyUtil.encode(locations));
            // "time;locationTime;accuracy|time;locationTime;accuracy|..."
            pathData = builderPostionsSnap.toString();
            // The path and pathData are set on the window's own last Position object, so that
            // object now carries them when it is serialized.
            processedPosition.setPathData(pathData);

            // Each window contributes exactly one point to the result.
            processedPostions.add(processedPosition);
        }

        return processedPostions;
    }

    /**
     * The window closes when a position's time exceeds the first position's time plus 15 minutes,
     * or when more than 50 positions have joined after the first. For example, with times of 0, 5,
     * 14 and 16 minutes, the first three share a window and the fourth opens a new one.
     */
    private List<List<Position>> getPositionsByWindow (List<Position> positions) {
        List<List<Position>> windows = new ArrayList<>();
        List<Position> positionsSameUser = new ArrayList<>();
        long window = -1;
        int positionCount = 0;

        for (Position position : positions) {
            // The starting value of -1 makes the first position open a window. A time exactly
            // equal to the closing time stays in the current window. The count check caps a window
            // at 52 positions: the first position plus 51 that join.
            if (position.getTime() > window || positionCount > 50) {
                //The position is out of time window; we save previous positions and open new window
                if (positionsSameUser.size() > 0) {
                    windows.add(positionsSameUser); //here we have positions selected for this group
                }
                positionsSameUser = new ArrayList<>();
                positionsSameUser.add(position);

                // The closing time comes from the window's first position, not the most recent
                // one, so each window spans at most 15 minutes from its start.
                window = position.getTime() + TIME_WINDOW_INTERVAL_MS;
                positionCount = 0;
            } else {
                positionsSameUser.add(position);
                positionCount++;
            }
        }

        //add the positions of the last window
        if (positionsSameUser.size() > 0) {
            windows.add(positionsSameUser);
        }

        return windows;
    }

    /**
     * Accepts a position only if it is strictly later than the last accepted point and is not
     * judged a jump. When there is no accepted point, the 400 accuracy limit alone decides.
     */
    protected boolean isBetterPosition(Position lastPosition, Position position, Position processedPosition) {
        boolean isBetter = true;
        // getBetterPositions always passes the last accepted point here, so this branch runs only
        // when another caller passes null.
        if (processedPosition == null) {
            isBetter = position.getAccuracyAsDoubleType() <= MIN_ALLOWED_ACCURACY; //400 mt is a reasonable limit for being accurated enough
        } else {
            // Equal timestamps are rejected, which also drops a repeated reading of the same time.
            boolean isTimeStampGreater = (position.getTime() - processedPosition.getTime()) > 0;
            isBetter = isTimeStampGreater && !hasLocationJump(lastPosition, processedPosition, position);
        }

        return isBetter;
    }

    /**
     * Returns true when the new position should be rejected. Inaccurate readings are rejected
     * outright; accurate ones are rejected when the speed exceeds the limit chosen by distance.
     */
    private boolean hasLocationJump(Position lastPosition, Position processedPosition, Position position) {
        boolean isIncorrect = false;
        // Without a previous raw position there is nothing to measure speed against, so no jump is
        // reported.
        if (lastPosition == null) return false;

        double distance = ActiveGpsTwoUtils.getDistanceFromLatLonInKm(processedPosition.getLatitudeAsDoubleType(), processedPosition.getLongitudeAsDoubleType(),
                position.getLatitudeAsDoubleType(), position.getLongitudeAsDoubleType());
        // The distance and the speed are both measured from the last accepted point, while the
        // time of the previous raw reading is also passed to getAvSpeed.
        double speedAvg = ActiveGpsTwoUtils.getAvSpeed(processedPosition, position, lastPosition.getTime());

        //Determines if the location is acceptable based on it's accuracy
        boolean isAcceptableAccuracy = position.getAccuracyAsDoubleType() <= MIN_ALLOWED_ACCURACY;

        // Accuracy above 400 counts as a jump, whatever the distance or the speed.
        if(!isAcceptableAccuracy) {
            //Will be considerated as jump in case has not enough accuracy
            isIncorrect = true;
        } else {
            //Determines if it mades a jump, by calculating speed average
            if (distance > MIN_AIRPLANE_DISTANCE) {
                if (speedAvg > AV_AIRPLANE_SPEED) { // airplane
                    isIncorrect = true;
                }
            } else { // car, metrobus, bike
                if (speedAvg > AV_CAR_SPEED) {
                    isIncorrect = true;
                }
            }
        }
        return isIncorrect;
    }

    /**
     * Keeps the first non-event position unconditionally. Each later one must pass
     * isBetterPosition against the most recently kept point.
     */
    protected List<Position> getBetterPositions(List<Position> positions) {
        List<Position> bestPositions = new ArrayList<>();
        Position lastPosition = null;
        for (Position position : positions) {
            // Events are skipped here and collected separately by getEventPositions.
            if (!position.isEvent()) {
                if (bestPositions.size() > 0) {
                    // Comparing against the last kept point means a rejected reading does not
                    // become the reference for later ones.
                    boolean isOk = isBetterPosition(lastPosition, position, bestPositions.get(bestPositions.size() - 1));
                    if (isOk) {
                        bestPositions.add(position);
                    }
                } else {
                    bestPositions.add(position);
                }
                // Updated for every non-event position, kept or not, so hasLocationJump sees the
                // raw previous reading.
                lastPosition = position;
            }
        }

        return bestPositions;
    }

    /**
     * Keeps an event unless the previous event has the same date and line1Number. Only consecutive
     * duplicates among events are removed, since non-event positions in between are ignored.
     */
    protected List<Position> getEventPositions(List<Position> positions) {
        List<Position> eventPositions = new ArrayList<>();
        Position pastPosition = null;

        for (Position position : positions) {
            // Non-event positions never update pastPosition, so a duplicate is detected even when
            // regular points separate the two events.
            if (position.isEvent()) {
                // avoid duplicated events
                if (pastPosition == null || !pastPosition.getDate().equals(position.getDate()) || !pastPosition.getLine1Number().equals(position.getLine1Number())) {
                    eventPositions.add(position);
                }
                // Even a skipped duplicate becomes the comparison point, so a run of three
                // identical events keeps only the first.
                pastPosition = position;
            }
        }

        return eventPositions;
    }

    // >--------------- CLASS METHODS ------------------<

    public static void enqueueUniquePeriodicSelf(Context context) {
        // Cancelling by tag first means the check below sees only work that is still running or
        // has not yet been moved to the cancelled state.
        cancelAllWork(context);

        PeriodicWorkRequest locationMainRequest;

        // When work under the tag is still enqueued or running, the new periodic request waits one
        // minute before its first run.
        if (isWorkScheduled(context)) {
            Log.d(TAG, "isWorkScheduled");
            locationMainRequest = new PeriodicWorkRequest.Builder(
                    ActiveGpsWorker.class, MIN_INTERVAL_MINS, TimeUnit.MINUTES)
                    .addTag(UNIQUE_WORK_NAME)
                    .setInitialDelay(1, TimeUnit.MINUTES)
                    .build();
        } else {
            locationMainRequest = new PeriodicWorkRequest.Builder(
                    ActiveGpsWorker.class, MIN_INTERVAL_MINS, TimeUnit.MINUTES)
                    .addTag(UNIQUE_WORK_NAME)
                    .build();
        }

        // REPLACE cancels any existing work under this unique name and installs the new periodic
        // request in its place.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                locationMainRequest);
    }

    /**
     * Cancels by tag, which covers the periodic requests. It does not cover the one-time request
     * from processActiveGpsOldPendings, since that request has no tag.
     */
    public static void cancelAllWork(Context context) {
        WorkManager.getInstance(context)
            .cancelAllWorkByTag(UNIQUE_WORK_NAME);
    }

    /**
     * statuses.get() blocks the calling thread until WorkManager returns the work list. If the
     * wait is interrupted or fails, the result is false, as if nothing were scheduled.
     */
    public static boolean isWorkScheduled(Context context) {
        boolean running = false;
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosByTag(UNIQUE_WORK_NAME);
        try {
            // any work info enqueued or running counts
            for (WorkInfo workInfo : statuses.get()) {
                // Each entry's state is ORed into the result, so one RUNNING or ENQUEUED entry is
                // enough to return true.
                running |= workInfo.getState() == WorkInfo.State.RUNNING
                        | workInfo.getState() == WorkInfo.State.ENQUEUED;
            }

            return running;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void processActiveGpsOldPendings(Context context) {
        // Runs a one-time pass only when no work under this tag is enqueued or running. It shares
        // the unique name with the periodic work, so KEEP leaves any unfinished work of that name
        // in place.
        if (isWorkScheduled(context)) {
            return;
        }

        // The request mode is passed as input data; startWork as shown runs the same steps
        // regardless.
        Data data = new Data.Builder()
            .putInt("REQUEST_MODE", REQUEST_FOR_PROCESS_PENDINGS)
            .build();

        // This request has no tag, so isWorkScheduled and cancelAllWork, which both look up work
        // by tag, do not see it.
        OneTimeWorkRequest processPendingsRequest = new OneTimeWorkRequest.Builder(ActiveGpsWorker.class)
            .setInputData(data)
            .build();

        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                processPendingsRequest);
    }





    // >--------------- NOTIFICATION ------------------<
    private void notifyToUserNewDevice(String text) {
        // Any exception while building or posting the notification is only logged, so a
        // notification failure never reaches the worker's result.
        try {
            String channelId = "com.welvoro.remotesalestouch.LocationMainWorker";
            // Since the builder is reused, settings from an earlier call stay on it unless the
            // calls below overwrite them.
            if(newMBuilder == null) {
                newMBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            }
            String notificationTitle = "LOCATION MAIN WORKER";

            Intent intent = new Intent(getApplicationContext(), RemoteSales.class);

            //send notification to activity via intent
            int actionCode = 2331;
            int notifyId = 1110;
            intent.putExtra("notificationIntent", true);
            intent.putExtra("actionCode", actionCode);
            // FLAG_UPDATE_CURRENT with request code 1110 updates the extras of an existing
            // matching PendingIntent instead of creating another one.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Uri path = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689495");

            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            newMBuilder.setContentTitle(notificationTitle)
                    .setSmallIcon(R.drawable.ic_alert_rsales)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setTicker(notificationTitle)
                    .setLights(Color.CYAN, 3000, 1000)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                    .setSound(path);

            int importance;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The high-importance channel is created only when it does not exist yet, so a
                // channel that already exists keeps its current settings.
                if (mNotificationManager.getNotificationChannel(channelId) == null) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(channelId, notificationTitle, importance);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            } else {
                // Below Android O, the app name replaces the text passed in.
                newMBuilder.setContentText(getApplicationContext().getString(R.string.app_name));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newMBuilder.setColor(Color.rgb(52, 152, 219));
            }
            // The fixed id 1110 makes each call replace the notification shown by the previous
            // call instead of adding a new one.
            mNotificationManager.notify(notifyId, newMBuilder.build());
            Log.d(TAG, "Notificación lanzada con app cerrada en LTW");
        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
}
