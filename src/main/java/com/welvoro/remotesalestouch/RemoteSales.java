/*
 * Cordova activity whose startup is a chain of gates. First the runtime permissions in
 * requiredPerms, then the location permissions (handled by LocationDisclosure), then exemption
 * from battery optimization. Only when all pass does finishCreate initialize Cordova, load
 * launchUrl, open the database, register FCM on a pool thread, connect a location API client, and
 * start the keyboard and screenshot watchers. A grant at the permission prompt and a return from
 * the battery settings screen both restart the process through restartApp instead of continuing in
 * place. Lifecycle flags, the API client and device identifiers are static so other classes can
 * read them. A 5-second Handler tick, pushed back by each user interaction, broadcasts an
 * inactivity notice.
 */
package com.welvoro.remotesalestouch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.welvoro.screenshotdetection.ScreenshotDetectionDelegate;

import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;

@SuppressWarnings({"deprecation"})
public class RemoteSales extends CordovaActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnKeyboardVisibilityListener,
        ActivityCompat.OnRequestPermissionsResultCallback, ScreenshotDetectionDelegate.ScreenshotDetectionListener{

    public static final String[] FLUTTER_CACHED_ROUTES = new String[]{
            "user-profile",
            "test-flutter",
    };

    static final String TAG = "RemoteSales";
    // Static so other classes can read the foreground state without an activity reference; onPause
    // sets it, while mActive stays true until onDestroy.
    private static boolean mPaused;
    private static boolean mActive;
    private static GoogleApiClient mGoogleApiClient;
    private FcmRegister mFcmRegister;
    private DatabaseHandler mDb;
    Context mContext;
    // Each identifier reads "N" until initDeviceId replaces it; the SIM, operator and line fields
    // keep "N" on Android 10 and later or without READ_PHONE_STATE, because only the pre-Q branch
    // assigns them.
    private static String deviceId = "N";
    private static String simSerialNumber = "N";
    private static String networkOperator = "N";
    private static String line1Number = "N";
    private ScreenshotDetectionDelegate screenshotDetectionDelegate;
    Handler handler;
    Runnable runnable;
    // Epoch milliseconds as a string, set at the last user interaction; the inactivity tick sends
    // it and then resets it to "", so a tick with no interaction since the last one sends an empty
    // value.
    String inactivityStartDate = "";
    private boolean isAppPaused = false;

    // onActivityResult uses this code to recognize the return from the battery settings screen;
    // PERM_REQUEST does the same for the runtime permission prompt.
    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST = 234512;
    private static final int PERM_REQUEST = 27384;

    // Built per SDK level: from API 33 media-read permissions replace external storage, and
    // Bluetooth connect and scan are added from API 31. For example, API 34 gives 7 entries and
    // API 30 gives 5. Location is checked separately in openPermissionLocation.
    ArrayList<String> requiredPerms = new ArrayList<String>() {{
        add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.READ_MEDIA_IMAGES);
            add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE);
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            add(Manifest.permission.BLUETOOTH_SCAN);
        add(Manifest.permission.RECORD_AUDIO);
    }};

    /**
     * 0 = Granted
     * -1 = Denied
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Three outcomes: all granted goes on to the location and battery checks and then a
        // restart; some denied shows a toast and finishes; all denied opens a dialog pointing to
        // app settings.
        if (requestCode == PERM_REQUEST) {
            boolean permsGranted = false;
            int permsDeniedCount = 0;
            // An empty result leaves permsGranted false and 0 denials, which equals the length 0,
            // so it takes the all-denied dialog branch.
            if (grantResults.length > 0) {
                permsGranted = true;
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        permsGranted = false;
                        permsDeniedCount++;
                    }
                }
            }
            if (permsGranted) {
                if (openPermissionLocation()) {
                    if (requestForIgnoreBatteryOptimizations()) {
                        // true makes finishCreate restart the process rather than initialize in
                        // place.
                        finishCreate(true);
                    }
                }
            } else if (permsDeniedCount != grantResults.length) {
                Toast.makeText(
                        this,
                        "Acceso a R-Sales denegado, no se aceptaron todos los permisos",
                        Toast.LENGTH_LONG
                ).show();
                this.finish();
            } else {
                final RemoteSales me = this;
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("Por favor acceder a la administración de permisos y aceptarlos todos para iniciar la aplicación.")
                        .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Toast.makeText(
                                        me,
                                        "Acceso a R-Sales denegado",
                                        Toast.LENGTH_LONG
                                ).show();
                                me.finish();
                            }
                        })
                        .setNegativeButton("Activar Permisos", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens this app's page in system settings, then finishes so the
                                // app starts from onCreate again once the user returns.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", me.getPackageName(), null);
                                intent.setData(uri);
                                me.startActivity(intent);
                                me.finish();
                            }
                        })
                        .create();
                // Touching outside cannot dismiss the dialog, so the user has to pick one of the
                // two buttons.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    // Collects the required permissions not yet granted. If any are missing, an explanation
    // dialog's "Continuar" asks only for those. Otherwise it runs the location and battery checks
    // and calls finishCreate(false), the only path that initializes the app without a restart.
    private void requestForPendingPerms() {
        Log.d(TAG, "2");
        ArrayList<String> pendPerms = new ArrayList<String>();
        for (String perm: this.requiredPerms) {
            if (!isGranted(perm)) {
                pendPerms.add(perm);
            }
        }
        final RemoteSales me = this;
        if (pendPerms.size() > 0) {
            Log.d(TAG, "4-1");
            final String[] permsArray = new String[pendPerms.size()];
            for (int i = 0; i < pendPerms.size(); i++) {
                permsArray[i] = pendPerms.get(i);
            }
            String msj = "Por favor seleccionar \"Continuar\" y aceptar todos los permisos que se solicitarán para iniciar la aplicación.";

            // From Android Q the message also asks for "always allow" location, matching the
            // background-location check in openPermissionLocation; Html.fromHtml renders the <br>
            // and <b> tags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                msj = msj + "<br><br><b>ES REQUERIDO:</b> Seleccionar la opción de \"Permitir Siempre\" cuando se solicite el permiso para obtener la ubicación del dispositivo, si no se otorga la aplicación no iniciará.";
            }

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(msj))
                    .setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Toast.makeText(
                                    me,
                                    "Acceso a R-Sales denegado",
                                    Toast.LENGTH_LONG
                            ).show();
                            me.finish();
                        }
                    })
                    .setNegativeButton("Continuar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The answer arrives in onRequestPermissionsResult under PERM_REQUEST.
                            ActivityCompat.requestPermissions(
                                    me,
                                    permsArray,
                                    PERM_REQUEST
                            );
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            if (openPermissionLocation()) {
                if (requestForIgnoreBatteryOptimizations()) {
                    finishCreate(false);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IGNORE_BATTERY_OPTIMIZATION_REQUEST) {
            // Restarts whatever resultCode the settings screen returns; the new process repeats
            // every check from onCreate.
            this.restartApp();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Returns true only when coarse, fine and extra-commands location, plus background location on
    // Q and later, are all granted. Otherwise it opens LocationDisclosure and returns false, which
    // stops the startup chain in this activity.
    private boolean openPermissionLocation() {
        boolean permsGrant = true;
        String locPerm = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (!isGranted(locPerm)) permsGrant = false;
        locPerm = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!isGranted(locPerm)) permsGrant = false;
        locPerm = Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
        if (!isGranted(locPerm)) permsGrant = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            locPerm = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            if (!isGranted(locPerm)) permsGrant = false;
        }
        if (permsGrant) {
            return true;
        } else {
            Intent intent = new Intent(this, LocationDisclosure.class);
            startActivity(intent);
            return false;
        }
    }

    /**
     * true = No necesita pedirlo
     * false= Debe pedir requerimiento
     */
    private boolean requestForIgnoreBatteryOptimizations() {
        final String packageName = this.getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Below Android M this check is skipped and the method returns true; returning false means
        // a dialog is now open and startup continues later through onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            final RemoteSales me = this;
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(
                            Html.fromHtml(
                                    "Es requerido que permitas la ejecución del sistema en segundo plano " +
                                    " para poder iniciar la aplicación."
                            )
                    )
                    .setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Toast.makeText(
                                    me,
                                    "Acceso a R-Sales denegado",
                                    Toast.LENGTH_LONG
                            ).show();
                            me.finish();
                        }
                    })
                    .setNegativeButton("De acuerdo", new DialogInterface.OnClickListener() {
                        @SuppressLint("BatteryLife")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The "package:" URI selects this app in the system exemption prompt.
                            intent.setData(Uri.parse("package:" + packageName));
                            me.startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return false;
        } else {
            return true;
        }
    }

    private boolean isGranted(String perm) {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check installs CustomExceptionHandler only once per process, so a
        // recreated activity does not wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getFilesDir().getAbsolutePath(), null, "user@mail.example"));
        // Only starts the permission chain; Cordova is initialized later, in finishCreate.
        this.requestForPendingPerms();

        this.handler = new Handler();
        // Each tick broadcasts action code 2021 with the last interaction time, clears that time
        // and re-queues itself. So ticks keep coming every 5 s, and onUserInteraction only pushes
        // the next one back.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("remoteSalesNotification");
                intent.putExtra("actionCode", 2021);
                intent.putExtra("inactivityStartDate", inactivityStartDate);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                inactivityStartDate = "";
                // Removing before posting keeps at most one tick queued.
                stopHandler();
                startHandler();
            }
        };
        this.startHandler();
    }

    private void finishCreate(boolean restart) {
        // restart is true right after the user grants permissions; the relaunched process then
        // reaches the false branch through requestForPendingPerms.
        if (restart) {
            this.restartApp();
        } else {
            try {
                super.init();
            } catch (Exception ex) {
                // A failing init is only printed, and loadUrl still runs after it.
                ex.printStackTrace();
            }
            super.loadUrl(launchUrl);
            this.getMDb().openDb();
            final RemoteSales sales = this;
            Runnable runnable = () -> {
                // Gives this pool thread its own Looper before initMe runs on it.
                Looper.prepare();
                sales.getFcmRegister().initMe();
            };
            this.cordovaInterface.getThreadPool().execute(runnable);
            // Stored in a static field, so getGoogleApiClient returns null until this line has
            // run.
            mGoogleApiClient = new GoogleApiClient.Builder(this.getMContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
            Log.d(TAG, "Se instancia mGoogleApiClient");
            this.setKeyboardVisibilityListener(this);
            this.initScreenShotDetection();
        }
    }

    private void initScreenShotDetection() {
        this.screenshotDetectionDelegate = new ScreenshotDetectionDelegate(this, this);
        this.screenshotDetectionDelegate.startScreenshotDetection();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            Log.d(TAG, "Se conecta a Google Play Api ");
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Falla al conectar con Google Play Api");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mPaused = false;
        mActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Identifiers are read again on every onStart, so a phone-state permission granted later
        // takes effect on the next start.
        this.initDeviceId();
        mPaused = false;
        mActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getFcmRegister().checkPlayServices();
        this.isAppPaused = false;
        mPaused = false;
        mActive = true;
    }

    @Override
    public void onDestroy() {
        mPaused = true;
        mActive = false;
        if (this.screenshotDetectionDelegate != null) {
            this.screenshotDetectionDelegate.stopScreenshotDetection();
        }
        this.stopHandler();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mPaused = true;
        this.isAppPaused = true;
        super.onPause();
    }

    // Created on first use; it gets the same application context and DatabaseHandler that the
    // other lazy getters return, the same database finishCreate opens.
    private FcmRegister getFcmRegister() {
        if (this.mFcmRegister == null) {
            this.mFcmRegister = new FcmRegister(this, this.getMContext(), this.getMDb());
        }
        return this.mFcmRegister;
    }

    private DatabaseHandler getMDb() {
        if (this.mDb == null) {
            this.mDb = DatabaseHandler.getInstance(this.getMContext());
        }
        return this.mDb;
    }

    // Returns the application context, not the activity, so objects that keep it do not hold onto
    // this activity.
    private Context getMContext() {
        if (this.mContext == null) {
            this.mContext = this.getApplicationContext();
        }
        return this.mContext;
    }

    public static boolean isPaused() {
        return mPaused;
    }

    public static boolean isActive() {
        return mActive;
    }

    public static GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    // On each global layout it compares the root view height with the visible window frame and
    // reports only changes in keyboard state. alreadyOpen starts false, so layouts with the
    // keyboard hidden report nothing until it first opens.
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final int defaultKeyboardHeightDP = 100;
            // 100 dp, plus 48 dp from Lollipop on, so the threshold is 148 dp there.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                // applyDimension multiplies by the display density: at density 2.75, 148 dp
                // becomes 407 px after the int cast.
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // Example: root height 2400 px and visible frame height 1500 px give a difference
                // of 900 px, and 900 >= 407 counts as shown.
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Repeated layouts in the same state are dropped, so the listener fires once per
                // change.
                if (isShown == this.alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                this.alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(this.alreadyOpen);
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Local broadcast on "remoteSalesNotification" with action code 5000 and the visibility
        // flag, for receivers inside this app.
        Intent intent = new Intent("remoteSalesNotification");
        intent.putExtra("actionCode", 5000);
        intent.putExtra("visible", visible);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
        Log.d(TAG, "Transmitio mensaje hacia notificationsManagerPlugin, keyboard: " + visible);
    }

    // Schedules a relaunch of RemoteSales 100 ms ahead, then ends the process. System.exit does
    // not return, so callers never see the true.
    public boolean restartApp() {
        Intent intent = new Intent(this.getApplicationContext(), RemoteSales.class);
        // From Android S a mutability flag is required, so FLAG_IMMUTABLE is used there instead of
        // FLAG_CANCEL_CURRENT.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(),
                123456, intent, flag);
        AlarmManager mgr = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the relaunch waits for the
        // next wake if the device is asleep.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
        return true;
    }

    public static String getDeviceId_2() {
        return deviceId;
    }

    public static String getSimSerialNumber() {
        return simSerialNumber;
    }

    public static String getNetworkOperator() {
        return networkOperator;
    }

    public static String getLine1Number() {
        return line1Number;
    }

    @SuppressLint({"HardwareIds","MissingPermission"})
    private void initDeviceId() {
        try {
            int permiso = ActivityCompat.checkSelfPermission(
                    getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE
            );
            String imei = "";
            if (permiso == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Desde Android 10 no se puede leer el identificador del equipo
                } else {
                    String deviceUniqueIdentifier = null;
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA ) {
                            deviceUniqueIdentifier = tm.getMeid();
                        } else if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM ) {
                            deviceUniqueIdentifier = tm.getImei();
                        } else {
                            deviceUniqueIdentifier = null;
                        }
                    } else {
                        deviceUniqueIdentifier = tm.getDeviceId();
                    }
                    simSerialNumber = tm.getSimSerialNumber();
                    networkOperator = tm.getNetworkOperator();
                    line1Number = tm.getLine1Number();
                    if (null == deviceUniqueIdentifier) {
                        imei = "";
                    } else {
                        // A 14-character identifier gets its check digit appended to make 15
                        // characters; any other length is kept as read.
                        if (deviceUniqueIdentifier.length() == 14) {
                            imei = deviceUniqueIdentifier + RemoteSales.getImeiCheckDigit(deviceUniqueIdentifier);
                        } else {
                            imei = deviceUniqueIdentifier;
                        }
                    }
                }
            } else {
                imei = "";
            }
            // Reached with no permission, on Q and later, for phone types other than CDMA or GSM,
            // and for a null identifier.
            if (imei.length() == 0) {
                imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            deviceId = imei;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Luhn check digit over 14 characters. Example "12345678901234": even positions 1+3+5+7+9+1+3
    // = 29; odd positions doubled give 4, 8, 12→3, 16→7, 0, 4, 8 = 34; total 63; 63 % 10 = 3, so
    // the digit is 7.
    public static int getImeiCheckDigit(String imeiNoCheckDigit) {
        if (imeiNoCheckDigit == null || imeiNoCheckDigit.length() != 14) {
            throw new IllegalArgumentException("IMEI should be 14 digits");
        }
        final int len = imeiNoCheckDigit.length();
        final int[] imei = new int[len];
        char[] ss = imeiNoCheckDigit.toCharArray();

        for (int i = 0; i < ss.length; i++) {
            // Only the length is validated, so each character is expected to be a decimal digit
            // before getNumericValue converts it.
            imei[i] = Character.getNumericValue(ss[i]);
        }
        int checkDigit = 0;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            if (i % 2 == 0) {
                sum += imei[i];
            } else {
                final int doubleOfImei = imei[i] * 2;
                if (doubleOfImei >= 10) {
                    sum += doubleOfImei % 10;
                    sum += doubleOfImei / 10;
                } else {
                    sum += doubleOfImei;
                }
            }
        }
        // A sum that is already a multiple of 10 leaves the check digit at 0 instead of 10.
        if (sum % 10 != 0) {
            checkDigit = 10 - sum % 10;
        }
        return checkDigit;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Records the interaction time and restarts the 5-second countdown, delaying the next
        // inactivity broadcast.
        this.inactivityStartDate = new Date().getTime() + "";
        this.stopHandler();
        this.startHandler();
    }

    public void stopHandler() {
        // handler and runnable are created in onCreate, which must run before this or startHandler
        // is called.
        this.handler.removeCallbacks(this.runnable);
    }

    public void startHandler() {
        this.handler.postDelayed(this.runnable, 5000);
    }

    @Override
    public void onScreenCaptured(String path) {

    }

    @Override
    public void onScreenCapturedWithDeniedPermission() {

    }
}
