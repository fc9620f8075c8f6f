/*
 * Holds one queued row as the strings that are stored; the numeric id is set only by the
 * constructor used when reading rows back. getTime turns the stored date into milliseconds. The
 * AsDoubleType getters turn the coordinate and accuracy strings into numbers, accept a comma as
 * decimal separator, and fall back to 0. pathData starts empty and, like trackingPath, can be
 * replaced after construction.
 */
package com.welvoro.activeGps;

import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;

/**
 * One row of the PendingGps table: a location fix or, for GPS two, a device event. The fields
 * follow the select order of DatabaseHandler.getAllPositionsToActiveGps.
 */
public class Position {
    // type of the rows written by LocationListenerWorker.registerEvent
    public static final String EVENT_TYPE = "EVENT";

    /**
     * Stays 0 for rows built with the constructor that takes no id.
     */
    private int id;
    private String user;
    private String company;
    private String date;
    private String latitude;
    private String longitude;
    private String accuracy;
    private String batteryLevel;
    /**
     * The location provider name for fixes, or EVENT_TYPE for event rows, which is what isEvent
     * checks.
     */
    private String type;
    /**
     * For event rows this holds the event name, not a phone number.
     */
    private String line1Number;
    private String simSerialNumber;
    private String networkOperator;
    private String deviceId;
    private String gpsProviderStatus;
    private String networkProviderStatus;
    /**
     * Empty for GPS one rows; GPS two events store their extra description here.
     */
    private String trackingPath;
    private String autoTimeStatus;
    private String autoTimeZoneStatus;
    private String timeZoneName;
    /**
     * Starts empty, so getPathData returns null only if a caller sets null.
     */
    private String pathData = "";

    public Position(int id, String user, String company, String date, String latitude, String longitude,
                    String accuracy, String batteryLevel, String type, String line1Number,
                    String simSerialNumber, String networkOperator, String deviceId,
                    String gpsProviderStatus, String networkProviderStatus, String trackingPath,
                    String autoTimeStatus, String autoTimeZoneStatus, String timeZoneName) {
        // Delegating first and assigning the id afterwards keeps all other field assignments in
        // one constructor.
        this(user, company, date, latitude, longitude, accuracy, batteryLevel, type, line1Number,
                simSerialNumber, networkOperator, deviceId, gpsProviderStatus, networkProviderStatus,
                trackingPath, autoTimeStatus, autoTimeZoneStatus, timeZoneName);
        this.id = id;
    }

    public Position(String user, String company, String date, String latitude, String longitude,
                    String accuracy, String batteryLevel, String type, String line1Number,
                    String simSerialNumber, String networkOperator, String deviceId,
                    String gpsProviderStatus, String networkProviderStatus, String trackingPath,
                    String autoTimeStatus, String autoTimeZoneStatus, String timeZoneName) {
        this.user = user;
        this.company = company;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.batteryLevel = batteryLevel;
        this.type = type;
        this.line1Number = line1Number;
        this.simSerialNumber = simSerialNumber;
        this.networkOperator = networkOperator;
        this.deviceId = deviceId;
        this.gpsProviderStatus = gpsProviderStatus;
        this.networkProviderStatus = networkProviderStatus;
        this.trackingPath = trackingPath;
        this.autoTimeStatus = autoTimeStatus;
        this.autoTimeZoneStatus = autoTimeZoneStatus;
        this.timeZoneName = timeZoneName;
    }

    public int getId() { return id; }
    public String getUser() { return user; }
    public String getCompany() { return company; }
    public String getDate() { return date; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getAccuracy() { return accuracy; }
    public String getBatteryLevel() { return batteryLevel; }
    public String getType() { return type; }
    public String getLine1Number() { return line1Number; }
    public String getSimSerialNumber() { return simSerialNumber; }
    public String getNetworkOperator() { return networkOperator; }
    public String getDeviceId() { return deviceId; }
    public String getGpsProviderStatus() { return gpsProviderStatus; }
    public String getNetworkProviderStatus() { return networkProviderStatus; }
    public String getTrackingPath() { return trackingPath; }
    public void setTrackingPath(String trackingPath) { this.trackingPath = trackingPath; }
    public String getAutoTimeStatus() { return autoTimeStatus; }
    public String getAutoTimeZoneStatus() { return autoTimeZoneStatus; }
    public String getTimeZoneName() { return timeZoneName; }
    public String getPathData() { return pathData; }
    public void setPathData(String pathData) { this.pathData = pathData; }

    /** Milliseconds of date ("dd/MM/yyyy HH:mm:ss" in the device's zone), -1 when unparsable. */
    public long getTime() {
        // The date is trimmed before parsing, so stray whitespace around the stored value does not
        // make it unparsable.
        return date == null ? -1 : ActiveGpsTwoUtils.getMillisecondsFromFormatedDate(date.trim());
    }

    /** A row keeps one time, the fix's own, so the location time is the row's time. */
    public long getLocationTime() {
        return getTime();
    }

    public double getLatitudeAsDoubleType() { return toDouble(latitude); }
    public double getLongitudeAsDoubleType() { return toDouble(longitude); }
    public double getAccuracyAsDoubleType() { return toDouble(accuracy); }

    public boolean isEvent() {
        // Comparing from the constant's side means a null type is simply not an event.
        return EVENT_TYPE.equals(type);
    }

    private static double toDouble(String value) {
        try {
            // For example, "-34,6037" becomes -34.6037. Null, blank or non-numeric text goes to
            // the catch and yields 0, the same number an event row's "0" gives.
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }
}
