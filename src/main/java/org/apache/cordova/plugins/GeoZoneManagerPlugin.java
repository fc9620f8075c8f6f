/*
 * Flags the current user as having geo zones pending sync. On Cordova's thread pool, it loads the
 * current user from the DatabaseHandler singleton, sets the pending string to "Y", writes the user
 * back, and then reports success. The JavaScript arguments are ignored.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.welvoro.remotesalestouch.CurrentUser;
import com.welvoro.remotesalestouch.DatabaseHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GeoZoneManagerPlugin extends CordovaPlugin {
	private static final String LOG_TAG = "GeoZoneManagerPlugin";

	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing GeoZoneManagerPlugin plugin...");

		if ("markPendingGeoZonesSync".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					markPendingGeoZonesSync(data);
					// Success is sent only after updateCurrentUser returns. An exception in the
					// database calls escapes the runnable, so no result is sent.
					callbackContext.success();
				}
			});
			return true;
		} else {
			Log.d(LOG_TAG, "Invalid action");
			return false;
		}
	}

	private void markPendingGeoZonesSync(JSONArray data) {
		Log.d(LOG_TAG, "Execure markPendingGeoZonesSync");

		DatabaseHandler mDb = DatabaseHandler.getInstance(cordova.getActivity().getApplicationContext());

		CurrentUser currentUser = mDb.getCurrentUser();

		currentUser.setPendingGeoZonesSyncString("Y");

		mDb.updateCurrentUser(currentUser);
	}
}
