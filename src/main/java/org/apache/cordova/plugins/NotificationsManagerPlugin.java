/*
 * Bridges the app's stored notifications and local broadcasts to Cordova JavaScript. execute sends
 * each action to one of three places: receiver start and stop go to the UI thread, database
 * queries and deletions go to Cordova's thread pool through the shared DatabaseHandler, and
 * geofence setup runs inline. initReceiver registers a local broadcast receiver and forwards each
 * broadcast to one retained callback as a NOTIFICATION result that keeps the callback open.
 * stopReceiver sends a final STOP_COMPLETE result that closes that callback, then unregisters the
 * receiver. The database handle is fetched on the first execute call, and every helper that reads
 * mDb relies on that.
 */
package org.apache.cordova.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.geofences.GeofenceManager;
import com.welvoro.notifications.RemoteSalesNotification;
import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.DeviceInfo;
import com.welvoro.remotesalestouch.RemoteSales;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManagerPlugin extends CordovaPlugin {
	
	private static final String LOG_TAG = "NotifiMngerPlugin";
	/**
	 * Set when initReceiver registers the receiver and cleared by stopReceiver; initReceiver skips
	 * registration while it is non-null.
	 */
	private BroadcastReceiver mMessageReceiver;
	/**
	 * The one callback kept open for streamed results. respondToJavascript clears it after a
	 * final, non-kept result, and stopReceiver does nothing while it is null.
	 */
	private CallbackContext mCallBackContext;
	/**
	 * Filled lazily at the start of execute from the DatabaseHandler singleton, then shared by all
	 * helpers and by the geofence manager.
	 */
	private DatabaseHandler mDb = null;
	private GeofenceManager mGeofenceManager;
	
	/**
	 * Retention windows in days, chosen per action code by getTimeToDeleteNotifications.
	 */
	private final int DAYS_TO_DELETE_MESSAGES_NOTIFICATIONS = 2;
	private final int DAYS_TO_DELETE_UPDATES_NOTIFICATIONS = 3;
	
	/**
	 * These codes select a retention window, and UPDATE_SESSION_ACTION_CODE tags the record that
	 * marks a pending session update.
	 */
	private final int SEND_MESSAGE_ACTION_CODE = 2000;
	private final int UPDATE_ACTIVITIES_ACTION_CODE = 2002;
	private final int UPDATE_POLLS_ACTION_CODE = 2003;
	private final int UPDATE_SESSION_ACTION_CODE = 2004;

    /* Types of responses to js */
    private final String NOTIFICATION_RESPONSE_TYPE = "NOTIFICATION";
    private final String INIT_COMPLETE_RESPONSE_TYPE = "INIT_COMPLETE";
    private final String STOP_COMPLETE_RESPONSE_TYPE = "STOP_COMPLETE";
	
	/**
	 * Registers at most one receiver. A second call while a receiver is registered changes
	 * nothing, not even the callback. A new callback is adopted only when none is held, so the
	 * first caller keeps receiving notifications.
	 */
	private void initReceiver(CallbackContext callbackContext) {
		
		if (mMessageReceiver == null) {
			
			if (mCallBackContext == null) {
				mCallBackContext = callbackContext;
			}

			final NotificationsManagerPlugin me = this;
			
			mMessageReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {

                    try {

                        // Missing extras leave data null; the resulting exception is caught below
                        // and nothing is sent. A missing actionCode reads as 0.
                        Bundle data = intent.getExtras();
                        int actionCode = data.getInt("actionCode");
                        boolean visible = false;

                        // Only code 5000 carries a visible flag; every other code reports visible
                        // as false.
                        if (actionCode == 5000) {
                            visible = data.getBoolean("visible");
                        }

                        Log.d(LOG_TAG, "Got message: " + actionCode);
                        me.respond(NOTIFICATION_RESPONSE_TYPE, actionCode, visible);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			};
			
			// Only local broadcasts with the "remoteSalesNotification" action inside this app
			// process reach the receiver.
			LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("remoteSalesNotification"));
		}
	}
	
	/**
	 * Acts only while a callback is held; with no callback it does nothing.
	 */
	private void stopReceiver() {

		if (mCallBackContext != null) {
            // STOP_COMPLETE must be sent before anything else, because respondToJavascript sends
            // it as a final result and then nulls mCallBackContext.
            respond(STOP_COMPLETE_RESPONSE_TYPE, 0, false);
			LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiver);
			mMessageReceiver = null;
		}
	}

    /**
     * A page reload or the activity's end releases the receiver and the callback, as stopReceiver
     * does.
     */
    @Override
    public void onReset() {
        stopReceiver();
    }

    @Override
    public void onDestroy() {
        stopReceiver();
    }

    /**
     * Builds the JSON for one of three types. For example, a broadcast with code 2000 gives
     * {"type":"NOTIFICATION","actionCode":2000,"visible":false}. NOTIFICATION and INIT_COMPLETE
     * keep the callback open, STOP_COMPLETE closes it, and an unknown type sends nothing.
     */
    private final void respond(String type, int actionCode, boolean visible) {

        JSONObject response = new JSONObject();

        try {
            if (type.equals(NOTIFICATION_RESPONSE_TYPE)) {
                response.put("type", NOTIFICATION_RESPONSE_TYPE);
                response.put("actionCode", actionCode);
                response.put("visible", visible);
                respondToJavascript(response, true);
            } else if (type.equals(INIT_COMPLETE_RESPONSE_TYPE)) {
                response.put("type", INIT_COMPLETE_RESPONSE_TYPE);
                respondToJavascript(response, true);
            } else if (type.equals(STOP_COMPLETE_RESPONSE_TYPE)) {
                response.put("type", STOP_COMPLETE_RESPONSE_TYPE);
                respondToJavascript(response, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a success response, keeping the callback alive or releasing it.
     *
     * @param jsonResponse response sent to javascript
     * @param keepCallback whether the callback stays open for further responses
     */
    private void respondToJavascript (JSONObject jsonResponse, Boolean keepCallback) {

        Log.d(LOG_TAG, "respondToJavascript: " + jsonResponse);

        if (keepCallback) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResponse);
            pluginResult.setKeepCallback(true);
            mCallBackContext.sendPluginResult(pluginResult);
        }
        else {
            mCallBackContext.success(jsonResponse);
            // After this, stopReceiver becomes a no-op and a later initReceiver may adopt a new
            // callback.
            mCallBackContext = null;
        }
    }
	
	/**
	 * Every recognised action returns true at once, and its result arrives later through
	 * callbackContext. Returning false lets Cordova report the action as invalid.
	 */
	@Override
    public boolean execute(String action, final JSONArray args,  final CallbackContext callbackContext)  {
		
        Log.d(LOG_TAG, "Executing NotificationsManagerPlugin");

        final NotificationsManagerPlugin me = this;

        if (mDb == null) {
			mDb = DatabaseHandler.getInstance(cordova.getActivity().getApplicationContext());
		}
		
		if ("initReceiver".equals(action)) {

            // initReceiver and stopReceiver run on the UI thread, so they take effect in the order
            // they were called. Every other action except initAlertOfRemoteness runs on Cordova's
            // thread pool, and its result is sent from that thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    me.initReceiver(callbackContext);
                }
            });
			return true;
		}
		
		if ("stopReceiver".equals(action)) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    me.stopReceiver();
                    // This success goes to the stopReceiver call's own callback. The STOP_COMPLETE
                    // result went to the callback kept from initReceiver.
                    callbackContext.success();
                }
            });
			return true;
		}
		
		if ("getGCMId".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    // Sends an empty object when no device info is stored.
                    callbackContext.success(me.getGCMId());
                }
            });
			return true;
		}

        if ("getNotificationsCountByActionCode".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    try {
                        // The count is sent as a string, and "-1" means no stored notification or
                        // content that is not a number.
                        callbackContext.success(Integer.toString(me.getNotificationsCountByActionCode(args.getString(0))));
                    } catch (JSONException e) {
                        callbackContext.error("Error en json NotificationsManagerPlugin: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        if ("deleteNotificationByActionCode".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    try {
                        me.deleteNotificationByActionCode(args.getString(0));
                        callbackContext.success();
                    } catch (JSONException e) {
                        callbackContext.error("Error en json NotificationsManagerPlugin: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        if ("deleteNotificationsByActionCodes".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    try {
                        // Catches every exception type, so any failure from the database call
                        // becomes an error result.
                        me.deleteNotificationsByActionCodes(args);
                        callbackContext.success();
                    } catch (Exception e) {
                        callbackContext.error("Error en json NotificationsManagerPlugin: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        if ("deleteAllNotifications".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    me.deleteAllNotifications();
                    callbackContext.success();
                }
            });
            return true;
        }

        if ("closeNotificationsOnMenu".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    me.closeNotificationsOnMenu(args);
                    callbackContext.success();
                }
            });
            return true;
        }

        if ("markAsSeenByActionCodes".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    me.markAsSeenByActionCodes(args);
                    callbackContext.success();
                }
            });
            return true;
        }

        if ("getUnSeenNotificationsCountByActionCode".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    callbackContext.success(Integer.toString(me.getUnSeenNotificationsCountByActionCode(args)));
                }
            });
            return true;
        }

        if ("getNotificationsByActionCodes".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    callbackContext.success(me.getNotificationsByActionCodes(args));
                }
            });
            return true;
        }

        if ("deleteExpiredNotificationsByActionCode".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    try {
                        // Index 0 must be an int action code; it decides the retention window.
                        me.deleteExpiredNotificationsByActionCode(args.getInt(0));
                        callbackContext.success();
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        if ("shouldSessionBeUpdated".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    // Sends the string "true" or "false".
                    callbackContext.success(me.shouldSessionBeUpdated().toString());
                }
            });
            return true;
        }
        if ("markPendingSessionUpdate".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    me.markPendingSessionUpdate();
                    // Always reports "true", whether or not a record was inserted.
                    callbackContext.success("true");
                }
            });
            return true;
        }
        // Runs on the thread that called execute. It reads args index 1 as the geofence code, and
        // on "Y" also reads indices 2 and 3 as doubles and index 4 as a string.
        if ("initAlertOfRemoteness".equals(action)) {
            // "Y" creates or updates the geofence, anything else removes it

            try {
                String login = args.getString(0);

                if (login.equals("Y")) {
                    geofenceManager().createOrUpdateGeofence(args.getString(1), args.getDouble(2), args.getDouble(3), args.getString(4));
                }
                else {
                    geofenceManager().removeActiveGeofenceByCode(args.getString(1));
                }
                callbackContext.success();
            } catch (JSONException e) {
                callbackContext.error("Error en json NotificationsManagerPlugin: " + e.getMessage());
            }

            return true;
        }

        Log.d(LOG_TAG, "Invalid action");
		return false;
	}

    /**
     * Created once with the application context and mDb. Called from execute, mDb has already been
     * set.
     */
    public GeofenceManager geofenceManager() {

        if (mGeofenceManager == null) {

            mGeofenceManager = new GeofenceManager(this.cordova.getActivity().getApplicationContext(),
                    this.mDb);
        }

        return mGeofenceManager;
    }
	
	/**
	 * Returns an empty object when no device info exists. If a read fails partway, the fields put
	 * before the failure remain.
	 */
	private JSONObject getGCMId () {
		
		JSONObject jsonGcm = new JSONObject();
        try {
    		DeviceInfo di = mDb.getDeviceInfo();
            if (di != null) {

                Log.d(LOG_TAG, "GCM ID: " + di.get_gcmId());
                
                jsonGcm.put("gcmId", di.get_gcmId());
                jsonGcm.put("updatedAt", di.getUpdatedAtLong());
                jsonGcm.put("imei", RemoteSales.getDeviceId_2());
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
		return jsonGcm;
	}

    /**
     * Treats the stored notification's content as a number. Content "7" returns 7, content "abc"
     * returns -1, and no notification for the code returns -1.
     */
    private int getNotificationsCountByActionCode(final String actionCode) {

        int count = -1;

        if(mDb.getNotificationsCountByActionCode(Integer.parseInt(actionCode)) > 0) {

            RemoteSalesNotification notification = mDb.getNotificationByActionCode(Integer.parseInt(actionCode));

            if (notification != null) {
                try {
                    count = Integer.parseInt(notification.getContent());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return count;
    }

    private void deleteNotificationByActionCode(final String actionCode) {

        mDb.deleteNotificationByActionCode(Integer.parseInt(actionCode));
    }

    private void deleteNotificationsByActionCodes(JSONArray actionCodes) {

        mDb.deleteNotificationsByActionCodes(actionCodes);
    }

    private void deleteAllNotifications() {

        mDb.deleteAllNotifications();
    }

    /**
     * Sends the codes as an int array in a local "closeNotificationOnMenu" broadcast. The array is
     * sized up front, so an element that is not an int leaves 0 in its slot.
     */
    private void closeNotificationsOnMenu(JSONArray actionCodes) {

        Intent intent = new Intent("closeNotificationOnMenu");

        int[] codesArray = new int[actionCodes.length()];

        for (int i = 0; i < actionCodes.length(); i++) {

            try {
                codesArray[i] = actionCodes.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra("actionCodes", codesArray);

        LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    private void markAsSeenByActionCodes(JSONArray actionCodes) {

        mDb.markNotificationsAsSeenByActionCodes(actionCodes);
    }

    private int getUnSeenNotificationsCountByActionCode(JSONArray actionCodes) {

        return mDb.getUnSeenNotificationsCountByActionCode(actionCodes);
    }

    private JSONArray getNotificationsByActionCodes(JSONArray actionCodes) {

        return mDb.getNotificationsByActionCodes(actionCodes);
    }

    /**
     * The cutoff is an epoch time in milliseconds from getTimeToDeleteNotifications, and the
     * database call receives it together with the code.
     */
    private void deleteExpiredNotificationsByActionCode (int actionCode) {

        long timeToDelete = getTimeToDeleteNotifications(actionCode);

        mDb.deleteExpiredNotificationsByActionCode(actionCode, timeToDelete);
    }

    /**
     * True when at least one UPDATE_SESSION_ACTION_CODE notification is stored.
     */
    private Boolean shouldSessionBeUpdated () {

        if(mDb.getNotificationsCountByActionCode(UPDATE_SESSION_ACTION_CODE) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Inserts one session-update record stamped now, with JSON content holding backgroundChanges
     * false and updatedAt. Once it is stored, shouldSessionBeUpdated returns true, so repeated
     * calls insert nothing more until that record is deleted.
     */
    private void markPendingSessionUpdate () {

        // Solo se marca un registro si no existe ya, por si el sistema ya lo marco.

        if(!shouldSessionBeUpdated()){
            CurrentUser cu = mDb.getCurrentUser();

            JSONObject jo = new JSONObject();

            Date now = new Date();

            try {
                jo.put("backgroundChanges", false);
                jo.put("updatedAt", new java.sql.Date(now.getTime()));

            } catch (JSONException e){
                e.printStackTrace();
            }

            RemoteSalesNotification session = new RemoteSalesNotification(cu.getCode(), cu.getCompanyCode(),
                    UPDATE_SESSION_ACTION_CODE, "N", jo.toString(),
                    new java.sql.Date(now.getTime()), new java.sql.Date(now.getTime()),
                    "force_validate", "N", 0L,"N");

            mDb.insertNotification(session);
        }
    }
	
	/**
	 * Returns now minus the window in milliseconds. Code 2002 or 2003 subtracts 3 × 24 × 3600 ×
	 * 1000 = 259,200,000 ms. Any other code, 2000 included, subtracts 172,800,000 ms. The product
	 * is computed in int and fits below 2^31.
	 */
	private long getTimeToDeleteNotifications (int actionCode) {
			
		Date today = new Date();
		int daysToSubtract = DAYS_TO_DELETE_MESSAGES_NOTIFICATIONS; // default
		
		if (actionCode == SEND_MESSAGE_ACTION_CODE) { //Send messages.
			daysToSubtract = DAYS_TO_DELETE_MESSAGES_NOTIFICATIONS;
		}
		else if (actionCode == UPDATE_ACTIVITIES_ACTION_CODE || actionCode == UPDATE_POLLS_ACTION_CODE) {
			daysToSubtract = DAYS_TO_DELETE_UPDATES_NOTIFICATIONS;
		}
		
		Date dateToDelete = new Date(today.getTime() - daysToSubtract * 24 * 3600 * 1000);
		
		Log.d(LOG_TAG, "date used to delete: " + dateToDelete);
		
		return dateToDelete.getTime();
	}
}
