/*
 * Holds one geofence record and persists it through the shared DatabaseHandler, which it fetches
 * lazily and caches in the object. Changes made through setters are stored only when save, update
 * or destroy is called. Each of these returns true on success, or prints the stack trace and
 * returns false if the database call throws.
 */
package com.welvoro.geofences;

import android.content.Context;

import com.welvoro.remotesalestouch.DatabaseHandler;

public class RsalesGeofence {
    private String code;
    private double latitude;
    private double longitude;
    private String state;
    /**
     * GeofenceManager uses this as the request code of the pending intent that registers and
     * removes the geofence.
     */
    private int geofenceId;
    /**
     * GeofenceManager uses this as the request code of the reminder alarm.
     */
    private int alarmId;

    /**
     * Null until the first persistence call, and filled in by getMDb.
     */
    private DatabaseHandler db;

    public RsalesGeofence(String code, double latitude, double longitude, String state, int geofenceId, int alarmId) {
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;
        this.state = state;
        this.geofenceId = geofenceId;
        this.alarmId = alarmId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(int geofenceId) {
        this.geofenceId = geofenceId;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * The context is used only on the first call; later calls return the cached handler and ignore
     * ctx.
     */
    private DatabaseHandler getMDb(Context ctx){
        if(db == null){
            db = DatabaseHandler.getInstance(ctx);
        }
        return  db;
    }

    public boolean save(Context ctx) {
        DatabaseHandler db = getMDb(ctx);
        try {
            db.insertGeofence(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean update(Context ctx) {
        DatabaseHandler db = getMDb(ctx);
        try {
            db.updateGeofence(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean destroy(Context ctx) {
        DatabaseHandler db = getMDb(ctx);
        try {
            db.deleteGeofence(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
