/*
 * Holds one per-day time window of a geo zone, identified by its own id and tied to its zone
 * through geoZoneId, and writes itself to the database through DatabaseHandler. GeoZone keeps a
 * list of these, merges incoming ones into it by id and saves each in turn.
 */
package com.welvoro.geozones;

import com.welvoro.remotesalestouch.DatabaseHandler;

public class GeoAlertDay {

   
    int id;
    int geoZoneId;
    int day;
    long fromTime;
    long untilTime;
    
    public GeoAlertDay(int id, int geoZoneId, int day, long fromTime, long untilTime) {
        this.id = id;
        this.geoZoneId = geoZoneId;
        this.day = day;
        this.fromTime = fromTime;
        this.untilTime = untilTime;
    }
    
    /**
     * Copies all five fields from the given entry, id included. An object already held in a list
     * therefore takes on the new values without being replaced, and other references to it stay
     * valid.
     */
    public void update(GeoAlertDay geoAlertDay)  {
        this.id = geoAlertDay.getId();
        this.geoZoneId = geoAlertDay.getGeoZoneId();
        this.day = geoAlertDay.getDay();
        this.fromTime = geoAlertDay.getFromTime();
        this.untilTime = geoAlertDay.getUntilTime();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGeoZoneId() {
        return geoZoneId;
    }

    public void setGeoZoneId(int geoZoneId) {
        this.geoZoneId = geoZoneId;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public long getFromTime() {
        return fromTime;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getUntilTime() {
        return untilTime;
    }

    public void setUntilTime(long untilTime) {
        this.untilTime = untilTime;
    }
    
    /**
     * Works by id: if a row with this id already exists, it is updated; otherwise a new row is
     * inserted. Two entries with the same id map to the same row, and the later save wins.
     */
    public void save(DatabaseHandler dbHandler)  {
        
        if(dbHandler.existsGeoAlertDayById(this.getId())) {
            dbHandler.updateGeoAlertDay(this);
        } else{
            dbHandler.insertGeoAlertDay(this);
        }
        
    }
    
    @Override
    public String toString() {
        String returnString = "";
        
        returnString += "--> id: "+ this.id;
        returnString += " --> geoZoneId: "+ this.geoZoneId;
        returnString += " --> day: "+ this.day;
        returnString += " --> fromTime: "+ this.fromTime;
        returnString += " --> untilTime: "+ this.untilTime;
        
        return returnString;
    }
    
    
}
