/*
 * Relays in-app broadcasts with the action "remoteSalesNotification" to JavaScript through one
 * long-lived callback. initReceiver registers a BroadcastReceiver once and stores the first
 * callback. Each broadcast's actionCode and inactivityStartDate become a DOWN_TIME JSON result,
 * sent with keepCallback so the same callback can fire again. stopReceiver sends a final
 * STOP_COMPLETE result, which closes and clears the callback, and then unregisters the receiver.
 * Page reset and destroy also call it, and both JavaScript actions are posted to the UI thread.
 */
package org.apache.cordova.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.remotesalestouch.DatabaseHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownTimePlugin extends CordovaPlugin {
	private static final String LOG_TAG = "DownTimePlugin";

	private DatabaseHandler mDb = null;
	private BroadcastReceiver mMessageReceiver;
	private CallbackContext mCallBackContext;
	private final String NOTIFICATION_RESPONSE_TYPE = "DOWN_TIME";
	private final String INIT_COMPLETE_RESPONSE_TYPE = "INIT_COMPLETE";
	private final String STOP_COMPLETE_RESPONSE_TYPE = "STOP_COMPLETE";

	final DownTimePlugin me = this;

	private void initReceiver(CallbackContext callbackContext) {
		// Registration happens at most once. A second initReceiver while a receiver is registered
		// does nothing, and its callback is neither stored nor answered.
		if (mMessageReceiver == null) {
			// After stopReceiver has cleared both fields, a later initReceiver stores its own
			// callback here.
			if (mCallBackContext == null) {
				mCallBackContext = callbackContext;
			}
			mMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						Bundle extras = intent.getExtras();
						// getInt returns 0 when the key is absent. If the broadcast has no extras
						// at all, extras is null, the exception is caught and logged, and nothing
						// is sent.
						int actionCode = extras.getInt("actionCode");
						String inactivityStartDate = extras.getString("inactivityStartDate");
						Log.d(LOG_TAG, "Got message: " + actionCode);
						me.respond(NOTIFICATION_RESPONSE_TYPE, actionCode, inactivityStartDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The receiver is registered with the application context's LocalBroadcastManager, so
			// only in-process broadcasts sent through that manager reach it.
			LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext())
					.registerReceiver(mMessageReceiver, new IntentFilter("remoteSalesNotification"));
		}
	}

	private void stopReceiver() {
		// The guard tests the callback rather than the receiver. STOP_COMPLETE must be sent before
		// unregistering because respondToJavascript then clears the callback. After that, a
		// repeated stop skips this block.
		if (mCallBackContext != null) {
			respond(STOP_COMPLETE_RESPONSE_TYPE, 0, "");
			LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext())
					.unregisterReceiver(mMessageReceiver);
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
	 * Any respond_type other than the three known types builds no result and sends nothing.
	 */
	private final void respond(String respond_type, int actionCode, String inactivityStartDate) {

		JSONObject returnJsonObj = new JSONObject();
		try {
			if (respond_type.equals(NOTIFICATION_RESPONSE_TYPE)) {

				returnJsonObj.put("type", NOTIFICATION_RESPONSE_TYPE);
				returnJsonObj.put("actionCode", actionCode);
				returnJsonObj.put("inactivityStartDate", inactivityStartDate);

				respondToJavascript(returnJsonObj, true);

			} else if (respond_type.equals(INIT_COMPLETE_RESPONSE_TYPE)) {
				returnJsonObj.put("type", INIT_COMPLETE_RESPONSE_TYPE);
				respondToJavascript(returnJsonObj, true);
			} else if (respond_type.equals(STOP_COMPLETE_RESPONSE_TYPE)) {
				returnJsonObj.put("type", STOP_COMPLETE_RESPONSE_TYPE);
				respondToJavascript(returnJsonObj, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void respondToJavascript(JSONObject result, Boolean keepCallBack) {
		// Send response to javascript
		Log.d(LOG_TAG, "respondToJavascript: " + result);

		// When true, the result is sent as OK with keepCallback, so the JavaScript callback stays
		// open for more results. When false, success ends the call and the stored reference is
		// dropped.
		if (keepCallBack) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
			pluginResult.setKeepCallback(true);
			mCallBackContext.sendPluginResult(pluginResult);
		} else {
			mCallBackContext.success(result);
			mCallBackContext = null;
		}
	}

	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing DownTimePlugin");

		if (mDb == null) {
			mDb = DatabaseHandler.getInstance(cordova.getActivity().getApplicationContext());
		}

		if ("initReceiver".equals(action)) {
			// The JavaScript result arrives later through the stored callback. Returning true only
			// accepts the action. Both actions run on the UI thread, so they take effect in the order
			// they were called.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					me.initReceiver(callbackContext);
				}
			});
			return true;
		} else if ("stopReceiver".equals(action)) {
			// The stored initReceiver callback receives STOP_COMPLETE first, and then this
			// action's own callback gets a plain success.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					me.stopReceiver();
					callbackContext.success();
				}
			});
			return true;
		} else {
			Log.d(LOG_TAG, "Invalid action");
			// Returning false makes Cordova report the unknown action to JavaScript as an error.
			return false;
		}
	}
}
