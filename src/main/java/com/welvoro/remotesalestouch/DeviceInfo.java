/*
 * Holds a device's registration id, when it was updated, and a last time status string that the
 * two-argument constructor leaves null; getUpdatedAtLong gives the update time as epoch
 * milliseconds.
 */
package com.welvoro.remotesalestouch;

import java.sql.Date;

public class DeviceInfo {

    private String _gcmId;
    private Date _updatedAt;
    private String _lastTimeStatus;

    public DeviceInfo(String gcmId, Date updatedAt){
        this._gcmId = gcmId;
        this._updatedAt = updatedAt;
    }

    public DeviceInfo(String gcmId, Date updatedAt, String lastTimeStatus){
        this._gcmId = gcmId;
        this._updatedAt = updatedAt;
        this._lastTimeStatus = lastTimeStatus;
    }

    public String get_gcmId() { return _gcmId; }

    public Date get_updatedAt() { return _updatedAt; }

    public Long getUpdatedAtLong() { return _updatedAt.getTime(); }

    public String getLastTimeStatus() { return _lastTimeStatus; }

    public void setLastTimeStatus(String lastTimeStatus) { this._lastTimeStatus = lastTimeStatus; }

}
