/*
 * Turns a push payload into three effects in a fixed order: a stored or replaced row, a local
 * broadcast, then an optional session refresh. A missing or non-numeric actionCode throws before
 * any of them happen.
 */
package com.welvoro.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.session.BackgroundSessionUpdateWorker;
import com.welvoro.session.SessionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one push: stores it as the current user's notification for its actionCode, tells the
 * plugins through the "remoteSalesNotification" local broadcast and, for a session change (2004),
 * starts the session update in the background. Runs on the main thread: no network here.
 */
public class NotificationsManager {
    private static final String TAG = "NotificationsManager";
    private static final int UPDATE_SESSION_ACTION_CODE = 2004;

    private final Context mContext;
    private final DatabaseHandler mDb;

    public NotificationsManager(Context context) {
        mContext = context.getApplicationContext();
        mDb = DatabaseHandler.getInstance(mContext);
    }

    public void processNotification(JSONObject data) throws JSONException {
        // org.json also converts numeric strings, which matters because FCM data values arrive as
        // strings; "2004" becomes 2004.
        int actionCode = data.getInt("actionCode");
        Log.d(TAG, "Notificacion recibida con actionCode: " + actionCode);

        CurrentUser cu = mDb.getCurrentUser();
        // With no current user no row is written, but the broadcast and the session check below
        // still run.
        if (cu != null) {
            // The row stores the content field when present, otherwise the whole payload as text.
            // A missing messageId becomes an empty string, and one timestamp fills every date
            // field.
            java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
            // Una sola fila por actionCode y usuario: la ultima notificacion reemplaza a la anterior.
            RemoteSalesNotification notification = new RemoteSalesNotification(cu.getCode(), cu.getCompanyCode(),
                    actionCode, "N", data.has("content") ? data.getString("content") : data.toString(),
                    now, now, data.optString("messageId"), "N", now.getTime(), "N");
            if (mDb.existsNotification(notification)) {
                mDb.updateNotification(notification);
            } else {
                mDb.insertNotification(notification);
            }
        }

        Intent intent = new Intent("remoteSalesNotification");
        intent.putExtra("actionCode", actionCode);
        // Only receivers registered in this process through LocalBroadcastManager get this. It is
        // sent after the row is written, so they can read the row.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        if (actionCode == UPDATE_SESSION_ACTION_CODE && SessionUtils.shouldSessionBeUpdatedOnBackground(data, mDb)) {
            Log.d(TAG, "Se actualiza la sesion en segundo plano");
            BackgroundSessionUpdateWorker.startWorkerToUpdateSessionFromServer(mContext);
        }
    }
}
