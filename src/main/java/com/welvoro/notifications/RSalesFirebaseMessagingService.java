/*
 * Turns each FCM data map into a JSON string and queues it for immediate background processing,
 * which keeps the messaging callback short.
 */
package com.welvoro.notifications;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Receives the FCM pushes and hands each message's data, as JSON, to NotificationWorker.
 */
public class RSalesFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "RSalesFcmService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Every value in the data map is a string, so numeric fields reach the worker as quoted
        // strings.
        String data = new JSONObject(remoteMessage.getData()).toString();
        Log.d(TAG, "Push recibido: " + data);
        NotificationWorker.enqueueUniqueSelf(getApplicationContext(), 0, data);
    }
}
