/*
 * Opens a Flutter screen for a route named by JavaScript and returns its outcome to the waiting
 * JavaScript call. openRoute stores the callback, then on the UI thread reads the route name and
 * starts a FlutterActivity with a new engine and that initial route, with this plugin registered
 * for the result. onActivityResult turns the activity's result into one string and sends it once
 * through respondToJavascript, which clears the stored callback. Only one pending call is tracked,
 * so a second openRoute before the first returns replaces the stored callback.
 */
package org.apache.cordova.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvoro.remotesalestouch.RemoteSales;

import io.flutter.embedding.android.FlutterActivity;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class FlutterManagerPlugin extends CordovaPlugin {
	private static final String LOG_TAG = "FlutterManagerPlugin";

	private CallbackContext mCallBackContext;
	private Intent flutterActivity;
	private String currentRouteName;

	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing FlutterManagerPlugin plugin");

		if ("openRoute".equals(action)) {
			// The callback is stored before the activity starts because the answer comes later, in
			// onActivityResult, not from this call.
			keepCallBackContext(callbackContext);

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					openRoute(data);
				}
			});
			return true;
		} else {
			Log.d(LOG_TAG, "Invalid action");
			callbackContext.success();
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both flags are false, so every branch below finishes the JavaScript call with success
		// and clears the stored callback.
		Boolean checkRoute = false;
		Boolean keepCallback = false;

		// The result code maps to a string. OK with extras gives the "flutterResponse" extra,
		// which is null if absent. OK without extras gives "Finish", a canceled result gives
		// "CANCELED", and any other code gives "ERROR".
		if (resultCode == Activity.RESULT_OK) {
			try {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String result = extras.getString("flutterResponse");
					respondToJavascript(result, keepCallback, checkRoute);
				} else {
					respondToJavascript("Finish", keepCallback, checkRoute);
				}
			} catch (Exception e) {
				e.printStackTrace();
				respondToJavascript("ERROR", keepCallback, checkRoute);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(LOG_TAG, "candeled");
			respondToJavascript("CANCELED", keepCallback, checkRoute);
		} else {
			Log.d(LOG_TAG, "no completado");
			respondToJavascript("ERROR", keepCallback, checkRoute);
		}
	}

	private void keepCallBackContext(CallbackContext callbackContext) {
		mCallBackContext = callbackContext;

	}

	private void openRoute(JSONArray data) {
		try {
			// A missing first argument throws a JSONException. "ERROR" is then sent and no
			// activity starts.
			currentRouteName = data.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
			respondToJavascript("ERROR", false, false);
			return;
		}
		flutterActivity = FlutterActivity.withNewEngine().initialRoute(currentRouteName).build(cordova.getActivity());
		// The request code 1 is not checked in onActivityResult.
		cordova.startActivityForResult(this, flutterActivity, 1);
	}

	private void respondToJavascript(String result, Boolean keepCallBack, Boolean checkRoute) {
		// Send response to javascript
		Log.d(LOG_TAG, "respondToJavascript: " + result);

		if (keepCallBack) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
			pluginResult.setKeepCallback(true);
			mCallBackContext.sendPluginResult(pluginResult);
		} else {
			mCallBackContext.success(result);
			mCallBackContext = null;
		}

		if (checkRoute && currentRouteName != null) {
			List routes = Arrays.asList(RemoteSales.FLUTTER_CACHED_ROUTES);
			routes.contains(currentRouteName);
		}
	}
}
