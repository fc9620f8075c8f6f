/*
 * Shows a location disclosure screen and, when its continue button is tapped, requests location
 * permissions. The app proceeds to RemoteSales only once all of them are granted.
 * onRequestPermissionsResult handles replies for request code 27385. On Android 10 and later, a
 * fully granted foreground set leads to a second request for background location with the same
 * code, so the handler runs again for that single permission. A permanently denied permission
 * opens a dialog that points to the app settings, and any other denial closes the app. Full
 * success schedules RemoteSales through AlarmManager and exits the process.
 */
package com.welvoro.remotesalestouch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaActivity;

public class LocationDisclosure extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The three foreground location permissions are asked for together; background location is
     * requested on its own afterwards.
     */
    final String[] pendPerms = new String[3];

    Button continueOpen;
    TextView textInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_disclosure);

        pendPerms[0] = Manifest.permission.ACCESS_COARSE_LOCATION; 
        pendPerms[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        pendPerms[2] = Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;

        continueOpen = findViewById(R.id.continue_open);
        textInfo = findViewById(R.id.text_info);
        
        textInfo.setMovementMethod(new ScrollingMovementMethod());
        
        continueOpen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The code 27385 links the reply to onRequestPermissionsResult, which ignores
                    // any other code.
                    ActivityCompat.requestPermissions(LocationDisclosure.this, pendPerms, 27385);
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantPerms) { 
        if (requestCode != 27385) {
            return;
        }

        boolean allGranted = true;
        // Ensures at most one settings dialog per reply, even when several permissions are
        // permanently denied. It also skips the close and restart logic, so the dialog's buttons
        // decide what happens next.
        boolean settingsShown = false;
        // grantPerms lines up with permissions index by index. An empty reply never enters the
        // loop and leaves allGranted true.
        for (int pos = 0; pos < permissions.length; pos++) {
            String perm = permissions[pos];
            boolean granted = true;

            if (PackageManager.PERMISSION_DENIED == grantPerms[pos]) {
                granted = false;
                // Permanently denied: only the settings screen can grant it
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm) && !settingsShown) {
                    showSettingPerms();
                    settingsShown = true;
                }
            }       

            else if (!isGranted(perm))
                granted = false;

            if (!granted)
                allGranted = false;
        }

        if (settingsShown) {
            return;
        }      

        if (allGranted) {
            
            // From Android 10, background location is asked for in a separate request, and its
            // reply re-enters this method with the same code.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (!isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    ActivityCompat.requestPermissions(LocationDisclosure.this, 
                                                      new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 27385);
                } else {
                    finish();
                    restartApp();
                }
            } else {
                // Below Android 10 no background request is made, and restartApp exits the process
                // without calling finish first.
                restartApp();
            }

        } else {
            closeApp();
        }


    }

    /**
     * Back leaves the app the same way a refusal does, with the same toast.
     */
    public void onBackPressed(){
        closeApp();
    }

    /**
     * The dialog offers two buttons: close the app, or open this app's details page in system
     * settings and then finish every activity in the task.
     */
    private void showSettingPerms() {
        final LocationDisclosure me = this;

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage("Por favor acceder a la administración de permisos y aceptarlos todos para iniciar la aplicación.")
            .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        me.closeApp();
                    }
                })
            .setNegativeButton("Activar Permisos", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", me.getPackageName(), null));
                        me.startActivity(i);
                        LocationDisclosure.this.finishAffinity();
                    }
                })
            .create();

        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    private boolean isGranted(String perm) {
        if (ContextCompat.checkSelfPermission(this, perm) 
            == PackageManager.PERMISSION_GRANTED) {

            return true;
        }      

        return false;

    }

    public void closeApp() {
        Toast.makeText(this, "Acceso a R-Sales denegado, Debe aceptar todos los permisos para continuar.", 
                       Toast.LENGTH_LONG).show();

        this.finish();
        // finishAffinity also finishes every activity below this one in the task.
        this.finishAffinity();
    }

    /**
     * Schedules RemoteSales 100 ms ahead with an RTC alarm, then System.exit ends the process so
     * the next launch starts a new one. The return statement is never reached.
     */
    public boolean restartApp() {
        Intent mStartActivity = new Intent(getApplicationContext(), RemoteSales.class);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        // From Android 12 a PendingIntent needs a mutability flag; here FLAG_IMMUTABLE replaces
        // FLAG_CANCEL_CURRENT instead of being combined with it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                             mPendingIntentId, mStartActivity,
                                             flags);
                                             
        AlarmManager mgr = (AlarmManager)getApplicationContext()
                                .getSystemService(Context.ALARM_SERVICE);
                                
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
        
        return true;
    }

}
