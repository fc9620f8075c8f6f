/*
 * Passes two actions from the JavaScript side to static starters on BackgroundSessionUpdateWorker,
 * using the application context. One action starts the background processes; the other passes a
 * session JSON object and an online flag. A recognised action answers success with the string
 * "true" once the starter returns. Unknown actions return false to Cordova.
 */
package org.apache.cordova.plugins;

import android.content.Context;
import android.util.Log;

import com.welvoro.session.BackgroundSessionUpdateWorker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSessionUpdatePlugin  extends CordovaPlugin {
    private static final String LOG_TAG = "BackSessionUpPlugin";

    @Override
    public boolean execute(final String action,
                           final JSONArray args,
                           final CallbackContext callbackContext) {
        Log.d(LOG_TAG,"Executing BackgroundSessionUpdatePlugin");
        if ("initializeBackgroundProcesses".equals(action)) {

            initializeBackgroundProcesses();

            callbackContext.success("true");
            return true;
        } else if ("updateCurrentUserSessionData".equals(action)) {

            // Arguments that fail to parse start no worker and answer an error.
            if (!updateCurrentUserSessionData(args)) {
                callbackContext.error("Error en json BackgroundSessionUpdatePlugin");
                return true;
            }

            callbackContext.success("true");
            return true;
        }

        Log.d(LOG_TAG,"Invalid action");
        return false;
    }

    private void initializeBackgroundProcesses(){
        Context context = this.cordova.getActivity().getApplicationContext();
        BackgroundSessionUpdateWorker.startWorkerToInitializeBackgroundProcesses(context);
    }

    private boolean updateCurrentUserSessionData(final JSONArray args) {
        try {
            // args[0] must be a JSON object and args[1] a boolean. An entry that is missing or
            // cannot be read as these throws JSONException before any worker starts, and false is
            // returned.
            JSONObject currentUserSessionJSON = args.getJSONObject(0);
            boolean isOnline = args.getBoolean(1);
            Context context = this.cordova.getActivity().getApplicationContext();
            BackgroundSessionUpdateWorker.startWorkerToUpdateSessionByParam(context, currentUserSessionJSON, isOnline);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }
}
