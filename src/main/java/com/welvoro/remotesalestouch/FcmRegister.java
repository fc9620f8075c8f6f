/*
 * Gets a Firebase Cloud Messaging token for the device once Google Play Services is confirmed, and
 * caches it in shared preferences along with the app version code. initMe is the entry point:
 * checkPlayServices gates everything, getRegistrationId reads the cached token, and only an empty
 * result leads registerInBackground to request a new one. When a token arrives, it is written to
 * the database as a DeviceInfo and then saved with the current version code, so after an app
 * update the next initMe call fetches a fresh token.
 */
package com.welvoro.remotesalestouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

public class FcmRegister {
    DatabaseHandler mDb;

    /**
     * Last token read from preferences or delivered by Firebase; the completion listener also
     * writes it.
     */
    String regid;
    RemoteSales mMainActivity;
    Context mContext;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    static final String TAG = "FcmRegister";

    public FcmRegister(RemoteSales activity, Context mContext, DatabaseHandler mDb) {
        super();
        mMainActivity = activity;
        this.mContext = mContext;
        this.mDb = mDb;
    }

    public void initMe() {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            regid = getRegistrationId(mContext);
            // Empty means no cached token, or one saved under another version code; a non-empty
            // value skips the Firebase request entirely.
            if (regid.length() == 0) {
                registerInBackground();
            }
        } else {
            Log.i("FcmRegister", "No valid Google Play Services APK found.");
        }

    }

    /**
     * getToken is itself asynchronous, so doInBackground only starts the request and returns "" at
     * once. The listener runs later, by default on the main thread.
     */
    private void registerInBackground() {
        final FcmRegister me = this;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // Nothing is stored on failure, so the next initMe call finds no token
                            // and asks again.
                            if (!task.isSuccessful()) {
                                Log.w("FcmRegister", "Fetching FCM registration token failed", task.getException());
                                return;
                            }                              

                            // Get new FCM registration token
                            regid = task.getResult();
                            Log.d("FcmRegister", "FCM registration token: " + regid);

                            // The database write comes before the preference save; if
                            // updateDeviceInfo throws, storeRegistrationId never runs and the
                            // token is requested again later.
                            sendRegistrationIdToBackend(regid);

                            storeRegistrationId(me.mContext, regid);
                        }
                    });
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                // msg is always the empty string returned by doInBackground.
                Log.d("FcmRegister",msg);
            }
        }.execute(null, null, null);
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        String registrationId = prefs
                .getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i("FcmRegister", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration id is discarded
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        // The MIN_VALUE default makes a token stored without a version count as stale, since it
        // cannot equal a real version code.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("FcmRegister", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The context argument is not used; mContext opens a private preferences file named after
     * RemoteSales' simple class name.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        Log.d("------>",RemoteSales.class.getSimpleName() + " --- 0");
        return mContext.getSharedPreferences(RemoteSales.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Looks up the app's own package, so a NameNotFoundException is rethrown unchecked rather than
     * handled.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Only SUCCESS returns true. A resolvable error shows the Play Services dialog over
     * mMainActivity, and any other error is only logged. Both cases return false, so initMe skips
     * registration.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(mMainActivity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("FcmRegister", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void sendRegistrationIdToBackend(String registrationID) {
        Date today = new Date();  
        // The java.sql.Date is built from the current time in milliseconds, so the record carries
        // today's date.
        mDb.updateDeviceInfo(new DeviceInfo(registrationID, 
                                            new java.sql.Date(today.getTime())));
    }

    /**
     * Saves the token together with the current version code, which getRegistrationId later
     * compares against.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("FcmRegister", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }
}
