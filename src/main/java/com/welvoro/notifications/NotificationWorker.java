/*
 * Runs under WorkManager to process one notification payload. enqueueUniqueSelf puts the payload
 * JSON text under the input key "DATA". The constructor parses that text and creates a
 * NotificationsManager. startWork installs a callback that completes the returned future, then
 * passes the parsed object to the manager. That processing runs inside the future builder, so the
 * future resolves to success once processing has returned.
 */
package com.welvoro.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.welvoro.remotesalestouch.FinishCallback;
import com.welvoro.remotesalestouch.DatabaseHandler;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationWorker extends ListenableWorker {
    private FinishCallback finishCallback;
    private static final String TAG = "NotificationWorker";
    private static final String DATA_KEY = "DATA";
    String title;
    String message;
    JSONObject data;

    int actionCode = -1;

    NotificationsManager notificationsManager;

    public NotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);

        // The returned handler is not kept. Only the effect of the call matters here.
        DatabaseHandler.getInstance(context);

        try {
            Log.d(TAG, "NotificationWorker constructor");

            String jsonString = getInputData().getString(DATA_KEY);
            // A missing "DATA" key throws NullPointerException, which the JSONException catch
            // below does not handle, so the worker cannot be constructed.
            Objects.requireNonNull(jsonString);

            data = new JSONObject(jsonString);

            Log.d(TAG, "data initialized: " + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        notificationsManager = new NotificationsManager(context);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // Must run before processNotification, which ends by calling onSuccess on this
                    // callback.
                    setFinishCallback(completer);
                    processNotification();
                    // On cancellation the future is marked successful. If processing already
                    // completed it, this set has no effect.
                    completer.addCancellationListener(() -> {
                        completer.set(Result.success());
                    }, Runnable::run);

                    // completer value is only used for logging.
                    return "AsyncApi.load operation";
                });
    }

    private void setFinishCallback(CallbackToFutureAdapter.Completer<Result> completer) {
        finishCallback = new FinishCallback() {
            @Override
            public void onFailure(Exception reason) {
                completer.setException(reason);
            }

            @Override
            public void onSuccess() {
                completer.set(Result.success());
            }
        };

    }

    /**
     * A JSONException from the manager is only printed, and the work still reports success, so
     * WorkManager does not retry it.
     */
    private void processNotification()
    {
        try {
            Log.d(TAG, "Go to Process Notification: " + data);
            notificationsManager.processNotification(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        finishCallback.onSuccess();
    }

    /**
     * The unique work name is the retry number as text, so retry 3 gives "3". APPEND_OR_REPLACE
     * queues a call behind pending or running work with that name, so two calls with the same
     * retry value both run, one after the other.
     */
    public static void enqueueUniqueSelf(Context context, int retry, String data) {
        Log.d(TAG, "Antes de construir data: " + data);
        // The constructor reads this same key back. WorkManager caps the size of Data, and build
        // throws when a payload is too large.
        Data inputData = new Data.Builder()
                .putString(DATA_KEY, data)
                .build();

        Log.d(TAG, "Antes de construir request");

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInputData(inputData)
                        .build();

        Log.d(TAG, "Antes de encolar");

        WorkManager.getInstance(context).enqueueUniqueWork(
                Integer.toString(retry),
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request);

        Log.d(TAG, "Después de encolar");
    }
}
