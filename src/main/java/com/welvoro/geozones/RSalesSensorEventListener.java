/*
 * Samples the accelerometer on a looper thread and keeps a rolling window of a smoothed change in
 * acceleration magnitude. isDeviceInMotion reports motion when the spread of that window exceeds a
 * fixed tolerance. run registers the listener and onSensorChanged feeds calculateMovement;
 * stopListeners unregisters the listener and quits the looper so run returns.
 */
package com.welvoro.geozones;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.welvoro.remotesalestouch.R;

import java.util.Vector;

public class RSalesSensorEventListener extends Thread implements SensorEventListener {

    private final String TAG = "RSensorEventListener";
    private Context backGroundContext;
    private Sensor senAccelerometer;
    private SensorManager senSensorManager = null;
    private float[] mGravity;
    /**
     * Window length; once the window is full, the oldest value is dropped for each new one.
     */
    private static final int MAX_VECTOR_SIZE = 200;

    /**
     * Threshold for the standard deviation of the window, in the accelerometer's units of metres
     * per second squared.
     */
    private static final double ACCEL_TOLERANCE = 4.0d;



    private NotificationCompat.Builder builder;
    private Uri gpsSound;
    private Uri inactiveNotification;

    private double mAccel;
    private double mAccelCurrent;
    private double mAccelLast;
    private String curRes = null;

    /**
     * Holds boxed Double values; written from the sensor callback and read by isDeviceInMotion,
     * which copies it first.
     */
    private Vector accelData = new Vector();
    private boolean wasActive = false;
    private volatile Looper looper;

    public RSalesSensorEventListener(Context context) {
        this.backGroundContext = context;

        senSensorManager = (SensorManager) this.backGroundContext.getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        this.builder = new NotificationCompat.Builder(this.backGroundContext);
        this.builder.setSmallIcon(R.drawable.ic_alert_rsales);
        this.builder.setContentTitle("Current Movement");

        String uriSounds = "android.resource://" + this.backGroundContext.getPackageName() + "/" + R.raw.avertion_tone;
        String uriInactivity = "android.resource://" + this.backGroundContext.getPackageName() + "/" + R.raw.inactivity;

        this.gpsSound = Uri.parse(uriSounds);
        this.inactiveNotification = Uri.parse(uriInactivity);
    }

    public void run() {
        try {
            Log.d(TAG, "Preparando SensorEvent updates");
            Looper.prepare();
            looper = Looper.myLooper();

            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            Looper.loop();

            Log.d(TAG, "Termino de preparar SensorEvent updates");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            calculateMovement(event);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // Keeps a rolling window of the smoothed change in acceleration magnitude
    private void calculateMovement(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            mGravity = event.values.clone();
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];

            // Only the change in magnitude between samples is used, so a steady gravity reading
            // cancels out. mAccel decays by 0.9 per sample and adds that change. Example:
            // magnitudes 9.8 then 12.8 give delta 3 and mAccel 3, and a further 12.8 gives delta 0
            // and mAccel 2.7.
            mAccelLast = mAccelCurrent;
            mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
            double delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta;

            if (accelData.size() < MAX_VECTOR_SIZE) {
                accelData.add(mAccel);
            } else {
                accelData.remove(0);
                accelData.add(mAccel);
            }

        }
    }

    // In motion when the standard deviation of the recorded values exceeds the tolerance
    public boolean isDeviceInMotion() {
        // Works on a copy, so values added by the sensor callback during the loops cannot change
        // the count mid-calculation.
        Vector data = (Vector) this.accelData.clone();

        double sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (double) data.get(i);
        }

        double count = data.size();

        double mean = sum / count;
        double s = 0d;
        for (int i = 0; i < data.size(); i++) {
            double val = (double) data.get(i);
            s += (val - mean) * (val - mean);
        }

        // Sample standard deviation, dividing by n minus 1. With fewer than two values the result
        // is NaN or -0.0, and both compare false, so the device is reported as still.
        double res = Math.sqrt(s / (data.size() - 1));
        if (res > ACCEL_TOLERANCE) {
            return true;
        }

        return false;
    }

    public void stopListeners() {
        senSensorManager.unregisterListener(this);
        // Quitting the looper lets run return, so the thread ends.
        if (looper != null) looper.quit();
    }
}
