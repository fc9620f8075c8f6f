/*
 * Runs one of three session jobs as a one-shot WorkManager worker, chosen by the ACTION string in
 * its input data: refresh the stored user from the login service, overwrite the stored user from a
 * JSON object passed in, or only start background processes. The static start methods build that
 * input data and enqueue it under one unique name with REPLACE, so at most one of these jobs is
 * pending or running at a time. startWork wraps the chosen job in a future whose completer is held
 * by finishCallback. Every path, including the asynchronous callbacks that arrive on SessionUtils
 * threads, must end by calling finishCallback exactly once, or the future stays pending. Starting
 * background processes here means scheduling the periodic ActiveGpsWorker.
 */
package com.welvoro.session;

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
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.welvoro.activeGpsTwo.ActiveGpsWorker;
import com.welvoro.activeGpsTwo.LocationListenerWorker;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.FinishCallback;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.R;
import com.welvoro.remotesalestouch.RemoteSales;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class BackgroundSessionUpdateWorker extends ListenableWorker{

    private static final String TAG = "BackSessionUpWorker";
    /**
     * Input-data key whose value selects the job; it must hold one of the three action constants
     * below.
     */
    private static final String ACTION = "ACTION";
    public static final String UPDATE_SESSION_FROM_SERVICE = "USBS";
    public static final String UPDATE_SESSION_BY_PARAM = "USBP";
    public static final String INITIALIZE_BACKGROUND_PROCESSES = "IBP";

    /**
     * Input-data key for the serialized session JSON used by the by-param action.
     */
    public static final String SESSION_DATA_KEY = "SD";
    /**
     * Input-data key for the by-param action; when false or absent, the work ends after storing
     * the data without scheduling anything.
     */
    public static final String APPLY_INITIALIZATION = "APPLY_INITIALIZATION";

    private final DatabaseHandler mDb;

    /**
     * Assigned at the start of every startWork, before any action runs, and later read from
     * SessionUtils background threads.
     */
    private FinishCallback finishCallback;

    private static final String UNIQUE_WORK_NAME = "WORKER_BACKGROUND_SESSION";


    /**
     * Created lazily on the first notification and then reused, so settings from an earlier call
     * stay on the builder.
     */
    private NotificationCompat.Builder newMBuilder=null;
    private NotificationManager mNotificationManager=null;

    public BackgroundSessionUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        mDb = DatabaseHandler.getInstance(context);

    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The resolver runs synchronously inside getFuture. If it throws, as requireNonNull does
        // when ACTION is absent, the returned future fails with that exception instead of hanging.
        return CallbackToFutureAdapter.getFuture(completer -> {
            // When WorkManager cancels the work, this listener runs directly on the cancelling
            // thread and tries to complete with success; a completer that is already done ignores
            // the call.
            completer.addCancellationListener(() -> completer.set(Result.success()), Runnable::run);

            // Must come before the switch, because every action reports its end through the field
            // this sets.
            setFinishCallback(completer);

            String actionToDo = getInputData().getString(ACTION);
            Log.d(TAG, "BackgroundSessionUpdateWorker called with action: " + actionToDo);
            switch (Objects.requireNonNull(actionToDo)) {
                case UPDATE_SESSION_FROM_SERVICE:
                    updateSessionFromService();
                    break;
                case UPDATE_SESSION_BY_PARAM:
                    updateSessionByParam();
                    break;
                case INITIALIZE_BACKGROUND_PROCESSES:
                    initializedBackgroundProcesses();
                    break;
                // An unknown action string does nothing and succeeds at once.
                default:
                    finishCallback.onSuccess();
                    break;
            }

            // This string only labels the future in its toString output; the result comes from the
            // completer.
            return "AsyncApi.load operation";
        });

    }

    /**
     * With no stored user there is nothing to refresh, so the work ends at once. Otherwise the
     * login service is queried on another thread. If the stored user changed, the server is told,
     * and when that call returns the background processes start whatever its answer was. If it did
     * not change, the work ends without starting them.
     */
    private void updateSessionFromService() {
        if (mDb.getCurrentUser() == null) {
            finishCallback.onSuccess();
            return;
        }
        SessionUtils.updateSessionDataFromServer(getApplicationContext(), mDb, updated -> {
            Log.d(TAG, "Sesion actualizada desde el servidor: " + updated);
            if (updated)
                SessionUtils.notifyFinishUpdateToServer(getApplicationContext(), mDb, notified -> initializedBackgroundProcesses());
            else
                finishCallback.onSuccess();
        });
    }

    /**
     * The flag is read before the session data, so a missing or malformed SD value still lets the
     * requested initialization run. Any failure is only logged, and the work always ends in
     * success.
     */
    private void updateSessionByParam () {
        boolean applyInitialization = false;
        try {
            //Asumo que si no llega ese parametro es porque no debo iniciarlizar los procesos en segundo plano
            applyInitialization = getInputData().getBoolean(APPLY_INITIALIZATION, false);

            // Throws when SD is absent; the catch below absorbs it and nothing is stored.
            String sessionDataString = Objects.requireNonNull(getInputData().getString(SESSION_DATA_KEY));
            JSONObject sessionData = new JSONObject(sessionDataString);
            updateCurrentUserSessionData(sessionData);
        }catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error en setConfig javaDetalle: " + e.getMessage());
        }
        if (applyInitialization)
            initializedBackgroundProcesses();
        else
            finishCallback.onSuccess();

    }

    /**
     * Checks only that every key is present, not the types of the values; a wrong type still
     * throws later in the get calls.
     */
    private boolean hasConfigExpectedParameters(JSONObject jDetalle) {
        return jDetalle.has("user") && jDetalle.has("company")
                && jDetalle.has("onSession") && jDetalle.has("activeGps")
                && jDetalle.has("gpsFrequency") && jDetalle.has("activeNotifications")
                && jDetalle.has("password") && jDetalle.has("lastSessionUpdate")
                && jDetalle.has("appVersion") && jDetalle.has("activeGpsFromTime")
                && jDetalle.has("activeGpsUntilTime") && jDetalle.has("activeGpsTransmitionDays")
                && jDetalle.has("activeGpsByPositionVariation") && jDetalle.has("activeGpsPositionVariationMeters")
                && jDetalle.has("host")
                && jDetalle.has("activeGeoZones")
                && jDetalle.has("rsalesForceHost");
    }

    /**
     * Builds a full CurrentUser from the JSON and replaces the stored one. Arguments are
     * positional, and several are fixed values (0l, "N", 0d, 0L) whatever the input holds.
     * activeNotifications is true only for the exact string "Y". proximityDistance,
     * alertOfRemoteness, timeoutInSecondsAlertRemoteness and rsalesToken are not in the presence
     * check, so a missing one throws JSONException here; the catch logs it and the stored user
     * stays unchanged.
     */
    protected void updateCurrentUserSessionData(JSONObject jDetalle) {
        Log.d(TAG, "Call updateCurrentUserSessionData");
        try {

           // When a key is missing the method only logs and returns; the database is not touched.
           if (!hasConfigExpectedParameters(jDetalle)) {
                Log.d(TAG, "Incomplete data to initialize current user");
            } else {

                CurrentUser cu = new CurrentUser(jDetalle.getString("company"),
                        jDetalle.getString("user"), jDetalle.getString("onSession"),
                        jDetalle.getLong("gpsFrequency"),
                        jDetalle.getString("activeGps"),
                        jDetalle.getString("activeNotifications").equals("Y"),
                        jDetalle.getString("password"),
                        jDetalle.getLong("lastSessionUpdate"),
                        jDetalle.getString("appVersion"),
                        0l, "N",
                        jDetalle.getJSONObject("activeGpsFromTime"),
                        jDetalle.getJSONObject("activeGpsUntilTime"),
                        jDetalle.getJSONObject("activeGpsTransmitionDays"),
                        jDetalle.getString("activeGpsByPositionVariation"),
                        jDetalle.getDouble("activeGpsPositionVariationMeters"),
                        jDetalle.getString("host"),
                        0d, 0d, 0d, 0d,
                        jDetalle.getString("activeGeoZones"),
                        0L, jDetalle.getString("rsalesForceHost"), "N",
                        jDetalle.getInt("proximityDistance"),
                        jDetalle.getString("alertOfRemoteness"),
                        jDetalle.getLong("timeoutInSecondsAlertRemoteness"),
                        jDetalle.getString("rsalesToken")
                );

                // Reached only after every field was read, so a stored user is never left
                // half-updated.
                mDb.updateCurrentUser(cu);
                Log.d(TAG, "CurrentUser: " + cu);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error on updateCurrentUserSessionData Detalle: " + e.getMessage());
        }
        Log.d(TAG, "Finish updateCurrentUserSessionData");
    }

    /**
     * Scheduling is fire-and-forget: success is reported right after enqueueing, without waiting
     * for the GPS worker to run.
     */
    private void initializedBackgroundProcesses() {

        initActiveGps2();

        finishCallback.onSuccess();
    }


    private void initActiveGps2() {
        Log.d(TAG, "initActiveGps2 called");
        ActiveGpsWorker.enqueueUniquePeriodicSelf(getApplicationContext());
    }


    /**
     * Adapts the completer to FinishCallback. onFailure makes the future fail with the exception,
     * and onSuccess completes it with Result.success; Result.failure and Result.retry are never
     * produced.
     */
    private void setFinishCallback(CallbackToFutureAdapter.Completer<Result> completer) {
        this.finishCallback = new FinishCallback() {
            @Override
            public void onFailure(Exception e) {
                completer.setException(e);
            }

            @Override
            public void onSuccess() {
                completer.set(Result.success());
            }
        };

    }

    public static void startWorkerToInitializeBackgroundProcesses(Context context) {
        enqueueUniqueSelf(context, new Data.Builder()
                .putString(ACTION, INITIALIZE_BACKGROUND_PROCESSES).build());
    }

    /**
     * The JSON travels as a string because Data holds only primitives and strings. Data also has a
     * size cap, so a very large session object cannot be passed this way.
     */
    public static void startWorkerToUpdateSessionByParam(Context context, JSONObject sessionData, boolean applyInitialization) {
        enqueueUniqueSelf(context, new Data.Builder()
                .putString(ACTION, UPDATE_SESSION_BY_PARAM)
                .putString(SESSION_DATA_KEY, sessionData.toString())
                .putBoolean(APPLY_INITIALIZATION, applyInitialization).build());
    }

    public static void startWorkerToUpdateSessionFromServer(Context context) {
        enqueueUniqueSelf(context, new Data.Builder()
                .putString(ACTION, UPDATE_SESSION_FROM_SERVICE).build());
    }

    /**
     * The boot event is registered first, and the initialization job is enqueued after it.
     */
    public static void startWorkerToRegisterBootStartAndInitializeBackgroundProcesses(Context context) {
        LocationListenerWorker.registerEvent(context, "DEVICE_TURN_ON", null);
        startWorkerToInitializeBackgroundProcesses(context);
    }

    /**
     * Any pending or running instance is cancelled first, and REPLACE then swaps in the new
     * request. The tag equals the unique name, and isWorkScheduled relies on that.
     */
    public static void enqueueUniqueSelf(Context context, Data inputData) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackgroundSessionUpdateWorker.class)
                .setInputData(inputData).addTag(UNIQUE_WORK_NAME).build();
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Blocks the calling thread until WorkManager answers. The tag query can also return finished
     * entries, so only RUNNING or ENQUEUED count. Example: states [SUCCEEDED, ENQUEUED] give false
     * after the first entry and true after the second. An interrupt or a failed query yields
     * false.
     */
    public static boolean isWorkScheduled(Context context) {
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(context)
                .getWorkInfosByTag(UNIQUE_WORK_NAME);
        try {
            boolean running = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();

                // Non-short-circuit ORs; once running is true, it stays true for the rest of the
                // loop.
                running = running | state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
            return running;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a high-importance notification whose tap opens RemoteSales with the notificationIntent
     * and actionCode extras. The device name is used as the content text, except below Android O,
     * where the app name replaces it.
     */
    private void notifyToUserNewDevice(String nombreDispositivo) {

        try {
            if (newMBuilder == null) {
                newMBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "com.welvoro.remotesalestouch.LocationMainWorker");
            }

            Intent notificationIntent = new Intent(getApplicationContext(), RemoteSales.class);
            notificationIntent.putExtra("notificationIntent", true);
            notificationIntent.putExtra("actionCode", 2331);

            int flags;
            // From Android S on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // used there. Older versions use FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_IMMUTABLE;
            else
                flags = PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 1110, notificationIntent,flags );
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            Uri uriSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.cmnotifysound);


            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            String description = "BACK SESSION WORKER";

            newMBuilder
                    .setContentTitle(description)
                    .setSmallIcon(R.drawable.ic_alert_rsales)
                    .setContentText(nombreDispositivo)

                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(description)
                    .setLights(Color.CYAN, 3000, 1000)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
            ;
            newMBuilder.setSound(uriSound);

            // The channel is created only when it does not exist yet, and it uses the same id the
            // builder was given. Below O, channels do not exist and the builder settings alone
            // apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "com.welvoro.remotesalestouch.LocationMainWorker";

                if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{500,500,500,500,500});

                    mNotificationManager.createNotificationChannel(notificationChannel);

                }
            } else
                newMBuilder.setContentText(getApplicationContext().getString(R.string.app_name));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                newMBuilder.setColor(Color.rgb(52, 152, 219));


            // Always uses id 1110, so each new post replaces the previous notification instead of
            // stacking.
            mNotificationManager.notify(1110, newMBuilder.build());

            Log.d(TAG, "Notificación lanzada con app cerrada en LTW");

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

    }

}
