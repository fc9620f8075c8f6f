/*
 * Holds one geo zone's settings and device-side tracking state, together with its alert day
 * windows and coordinates, and keeps them in step with the database through DatabaseHandler.
 * Saving writes the zone row first. It then deletes and rewrites the zone's alert days and
 * coordinates, and finally reloads both lists from the database so memory matches what was stored.
 * When the data being saved came from the server, the tracking state already stored for the zone
 * can be carried over so it is not overwritten. Incoming alert days are merged into the in-memory
 * list by id before saving.
 */
package com.welvoro.geozones;

import android.location.Location;

import com.welvoro.remotesalestouch.DatabaseHandler;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GeoZone {

   private int geoZoneId;
   private int geoZoneAlertId;
   private String geoZoneDescription;
   private double geoZoneAccuracyAllowed;
   private Date geoZoneFromDate;
   private Date geoZoneUntilDate;
   private Date geoZoneNextPingAt;
   private Boolean geoZoneNotifyMobile;
   private Boolean geoZoneNotifyEntry;
   private Boolean geoZoneNotifyExit;
   private Boolean geoZoneNotifyGpsDisable;
   /**
    * Backs isWithin(), which unboxes it, so it must hold a value before that call.
    */
   private Boolean isWithinValue;
   private Date createdAt;
   private Date updatedAt;
   private Boolean hasBeenInitialized;
   private Boolean isGpsActive;
   private Date geoZoneLastKnownDate;
   private double geoZoneLastValidLatitude;
   private double geoZoneLastValidLongitude;
   private double geoZoneLastValidAccuracy;
   private double geoZoneLastValidSpeed;
   /**
    * Time of the last valid fix. A value of -1 or lower means there is none, and
    * getLastValidLocation then returns null.
    */
   private long geoZoneLastValidTime;
   private String geoZoneLastValidProvider;
   private double geoZoneLocationAccuracyAllowed;
   private int minSatellitesAmount;
   private double minPdop;

   /**
    * Both lists start empty so that entries can be added before any load. Loading replaces each
    * one with the list the database handler returns.
    */
   private List<GeoAlertDay> geoAlertDays = new ArrayList<>();
   private List<GeoCoord> geoCoords = new ArrayList<>();

    /**
     * The locationAccuracyAllowed argument fills geoZoneLocationAccuracyAllowed, which is kept
     * apart from geoZoneAccuracyAllowed. The two double arguments sit far apart in the list and
     * must not be swapped.
     */
    public GeoZone(int geoZoneId, int geoZoneAlertId, String geoZoneDescription, double geoZoneAccuracyAllowed, Date geoZoneFromDate, Date geoZoneUntilDate, Date geoZoneNextPingAt, Boolean geoZoneNotifyMobile, Boolean geoZoneNotifyEntry, Boolean geoZoneNotifyExit, Boolean geoZoneNotifyGpsDisable, Boolean isWithinValue, Date createdAt, Date updatedAt, Boolean hasBeenInitialized, Boolean isGpsActive, Date geoZoneLastKnownDate, double geoZoneLastValidLatitude, double geoZoneLastValidLongitude, double geoZoneLastValidAccuracy, double geoZoneLastValidSpeed, long geoZoneLastValidTime, String geoZoneLastValidProvider, double locationAccuracyAllowed, int minSatellitesAmount, double minPdop) {
        this.geoZoneId = geoZoneId;
        this.geoZoneAlertId = geoZoneAlertId;
        this.geoZoneDescription = geoZoneDescription;
        this.geoZoneAccuracyAllowed = geoZoneAccuracyAllowed;
        this.geoZoneFromDate = geoZoneFromDate;
        this.geoZoneUntilDate = geoZoneUntilDate;
        this.geoZoneNextPingAt = geoZoneNextPingAt;
        this.geoZoneNotifyMobile = geoZoneNotifyMobile;
        this.geoZoneNotifyEntry = geoZoneNotifyEntry;
        this.geoZoneNotifyExit = geoZoneNotifyExit;
        this.geoZoneNotifyGpsDisable = geoZoneNotifyGpsDisable;
        this.isWithinValue = isWithinValue;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.hasBeenInitialized = hasBeenInitialized;
        this.isGpsActive = isGpsActive;
        this.geoZoneLastKnownDate = geoZoneLastKnownDate;
        this.geoZoneLastValidLatitude = geoZoneLastValidLatitude;
        this.geoZoneLastValidLongitude = geoZoneLastValidLongitude;
        this.geoZoneLastValidAccuracy = geoZoneLastValidAccuracy;
        this.geoZoneLastValidSpeed = geoZoneLastValidSpeed;
        this.geoZoneLastValidTime = geoZoneLastValidTime;
        this.geoZoneLastValidProvider = geoZoneLastValidProvider;
        this.geoZoneLocationAccuracyAllowed = locationAccuracyAllowed;
        this.minSatellitesAmount = minSatellitesAmount;
        this.minPdop = minPdop;
    }

    public int getMinSatellitesAmount() {
        return minSatellitesAmount;
    }

    public double getMinPdop() {
        return minPdop;
    }

    public double getGeoZoneLocationAccuracyAllowed() {
        return geoZoneLocationAccuracyAllowed;
    }

    public void setGeoZoneLocationAccuracyAllowed(double geoZoneLocationAccuracyAllowed) {
        this.geoZoneLocationAccuracyAllowed = geoZoneLocationAccuracyAllowed;
    }
    
    public String getGeoZoneLastValidProvider() {
        return geoZoneLastValidProvider;
    }

    public void setGeoZoneLastValidProvider(String geoZoneLastValidProvider) {
        this.geoZoneLastValidProvider = geoZoneLastValidProvider;
    }
    
    public long getGeoZoneLastValidTime() {
        return geoZoneLastValidTime;
    }

    public void setGeoZoneLastValidTime(long geoZoneLastValidTime) {
        this.geoZoneLastValidTime = geoZoneLastValidTime;
    }
    
    /**
     * Returns the live list, not a copy, so callers' changes show up here. After a load this field
     * points to a new list object, so a reference taken earlier no longer reflects it.
     */
    public List<GeoAlertDay> getGeoAlertDays() {
        return this.geoAlertDays;
    }
    
    public void addGeoAlertDay(GeoAlertDay geoAlertDay) {
        this.geoAlertDays.add(geoAlertDay);
    }
    
    /**
     * Merges by id. An entry whose id is already in the list has its fields copied onto the
     * existing object; any other entry is appended. Nothing reaches the database until save is
     * called.
     */
    public void updateOrInsertGeoAlertDay(GeoAlertDay geoAlertDay) {

        GeoAlertDay existsGeoAlertDay = this.existsGeoAlertDay(geoAlertDay);
        
        if(existsGeoAlertDay != null) {
            existsGeoAlertDay.update(geoAlertDay);
        }else {
            this.addGeoAlertDay(geoAlertDay);
        }
    }
    
    /**
     * Linear search that returns the first entry with the same id, or null when none matches,
     * which includes an empty list.
     */
    private GeoAlertDay existsGeoAlertDay(GeoAlertDay geoAlertDay) {
        
        for (GeoAlertDay geoAlertDayTmp: this.geoAlertDays) {
            if(geoAlertDayTmp.getId() == geoAlertDay.getId()) {
                return geoAlertDayTmp;
            }
        }
        
        return null;
    }
    
    /**
     * The old list is emptied before being replaced. Any list obtained earlier from
     * getGeoAlertDays therefore ends up empty rather than holding stale entries.
     */
    public void loadGeoAlertDaysFromDb(DatabaseHandler dbHandler) {
        
        this.cleanGeoAlertDays();
        
        this.geoAlertDays = dbHandler.getGeoAlertDaysByGeoZoneId(this.getGeoZoneId());
    }
    
    private void cleanGeoAlertDays() {
        // Removes from the front until the list is empty; on an empty list the loop body never
        // runs.
        while( this.geoAlertDays.size() > 0) {
            this.geoAlertDays.remove(0);
        }
    }
    
    public List<GeoCoord> getGeoCoords() {
        return this.geoCoords;
    }
    
    /**
     * Same pattern as for alert days: the previous coordinate list is emptied, then replaced by
     * the list loaded for this zone id.
     */
    public void loadGeoCoordsFromDb(DatabaseHandler dbHandler) {
        
        this.cleanGeoCoords();
        
        this.geoCoords = dbHandler.getGeoCoordsByGeoZoneId(this.getGeoZoneId());
    }
    
    public void addGeoCoord(GeoCoord geoCoord) {
        this.geoCoords.add(geoCoord);
    }
    
    private void cleanGeoCoords() {
        while( this.geoCoords.size() > 0) {
            this.geoCoords.remove(0);
        }
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Boolean getIsGpsActive() {
        return isGpsActive;
    }

    public void setIsGpsActive(Boolean isGpsActive) {
        this.isGpsActive = isGpsActive;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
    
    public Boolean getHasBeenInitialized() {
        return hasBeenInitialized;
    }

    public void setHasBeenInitialized(Boolean hasBeenInitialized) {
        this.hasBeenInitialized = hasBeenInitialized;
    }

    public int getGeoZoneId() {
        return geoZoneId;
    }

    public void setGeoZoneId(int geoZoneId) {
        this.geoZoneId = geoZoneId;
    }

    public int getGeoZoneAlertId() {
        return geoZoneAlertId;
    }

    public void setGeoZoneAlertId(int geoZoneAlertId) {
        this.geoZoneAlertId = geoZoneAlertId;
    }

    public String getGeoZoneDescription() {
        return geoZoneDescription;
    }

    public void setGeoZoneDescription(String geoZoneDescription) {
        this.geoZoneDescription = geoZoneDescription;
    }

    public double getGeoZoneAccuracyAllowed() {
        return geoZoneAccuracyAllowed;
    }

    /**
     * Takes a float although the field is a double; the value is widened on assignment.
     */
    public void setGeoZoneAccuracyAllowed(float geoZoneAccuracyAllowed) {
        this.geoZoneAccuracyAllowed = geoZoneAccuracyAllowed;
    }

    public Date getGeoZoneFromDate() {
        return geoZoneFromDate;
    }

    public void setGeoZoneFromDate(Date geoZoneFromDate) {
        this.geoZoneFromDate = geoZoneFromDate;
    }

    public Date getGeoZoneUntilDate() {
        return geoZoneUntilDate;
    }

    public void setGeoZoneUntilDate(Date geoZoneUntilDate) {
        this.geoZoneUntilDate = geoZoneUntilDate;
    }

    public Date getGeoZoneNextPingAt() {
        return geoZoneNextPingAt;
    }

    public void setGeoZoneNextPingAt(Date geoZoneNextPingAt) {
        this.geoZoneNextPingAt = geoZoneNextPingAt;
    }

    public Boolean getGeoZoneNotifyMobile() {
        return geoZoneNotifyMobile;
    }

    public void setGeoZoneNotifyMobile(Boolean geoZoneNotifyMobile) {
        this.geoZoneNotifyMobile = geoZoneNotifyMobile;
    }

    public Boolean getGeoZoneNotifyEntry() {
        return geoZoneNotifyEntry;
    }

    public void setGeoZoneNotifyEntry(Boolean geoZoneNotifyEntry) {
        this.geoZoneNotifyEntry = geoZoneNotifyEntry;
    }

    public Boolean getGeoZoneNotifyExit() {
        return geoZoneNotifyExit;
    }

    public void setGeoZoneNotifyExit(Boolean geoZoneNotifyExit) {
        this.geoZoneNotifyExit = geoZoneNotifyExit;
    }

    public Boolean getGeoZoneNotifyGpsDisable() {
        return geoZoneNotifyGpsDisable;
    }

    public void setGeoZoneNotifyGpsDisable(Boolean geoZoneNotifyGpsDisable) {
        this.geoZoneNotifyGpsDisable = geoZoneNotifyGpsDisable;
    }

    public void setIsWithinValue(Boolean isWithinValue) {
        this.isWithinValue = isWithinValue;
    }

    public double getGeoZoneLastValidAccuracy() {
        return geoZoneLastValidAccuracy;
    }

    public void setGeoZoneLastValidAccuracy(double geoZoneLastValidAccuracy) {
        this.geoZoneLastValidAccuracy = geoZoneLastValidAccuracy;
    }

    public double getGeoZoneLastValidLatitude() {
        return geoZoneLastValidLatitude;
    }

    public void setGeoZoneLastValidLatitude(double geoZoneLastValidLatitude) {
        this.geoZoneLastValidLatitude = geoZoneLastValidLatitude;
    }

    public double getGeoZoneLastValidLongitude() {
        return geoZoneLastValidLongitude;
    }

    public void setGeoZoneLastValidLongitude(double geoZoneLastValidLongitude) {
        this.geoZoneLastValidLongitude = geoZoneLastValidLongitude;
    }

    public double getGeoZoneLastValidSpeed() {
        return geoZoneLastValidSpeed;
    }

    public void setGeoZoneLastValidSpeed(double geoZoneLastValidSpeed) {
        this.geoZoneLastValidSpeed = geoZoneLastValidSpeed;
    }

    public Date getGeoZoneLastKnownDate() {
        return geoZoneLastKnownDate;
    }

    public void setGeoZoneLastKnownDate(Date geoZoneLastKnownDate) {
        this.geoZoneLastKnownDate = geoZoneLastKnownDate;
    }
    
    /**
     * Unboxes isWithinValue, so that field must be set before this is called.
     */
    public boolean isWithin() {
        return this.isWithinValue;
    }
    
    /**
     * Builds an Android Location from the stored last valid fix, with provider name
     * LastValidLocation. Accuracy and speed are narrowed to float. A time of -1 yields null, while
     * any time from 0 up gives a Location; for example, time 0 still produces one.
     */
    public Location getLastValidLocation() {
        
        if(this.getGeoZoneLastValidTime() > -1) {
            Location location = new Location("LastValidLocation");
            location.setLatitude(this.getGeoZoneLastValidLatitude());
            location.setLongitude(this.getGeoZoneLastValidLongitude());
            location.setAccuracy((float)this.getGeoZoneLastValidAccuracy());
            location.setSpeed((float)this.getGeoZoneLastValidSpeed());
            location.setTime(this.getGeoZoneLastValidTime());
            
            return location;
        }
        
        return null;
    }
    
    /**
     * Writes the zone row, then replaces the stored alert days and coordinates with the in-memory
     * ones. It deletes all rows for this zone id, saves each entry, and reloads both lists.
     * Because rows are deleted first, entries removed from memory also disappear from the
     * database. All three steps key on the zone id.
     */
    public void save(DatabaseHandler dbHandler, boolean onlyServerAttributes)  {
        
        //Save GEOZONE
        this.saveBase(dbHandler,onlyServerAttributes);
        
        //Delete previous GeoAlertDays in DB ( To simplify synch )
        dbHandler.deleteGeoAlertDaysByGeoZoneId(this.getGeoZoneId());
        
        //Save DAYS GEOZONE
        for (GeoAlertDay geoAlertDay: this.geoAlertDays) {
            // After the delete, the existence check in GeoAlertDay.save normally finds no row and
            // inserts. Only a row with the same id that survived the delete would be updated
            // instead.
            geoAlertDay.save(dbHandler);
        }
        
        //Load Current DB Data into Memory
        this.loadGeoAlertDaysFromDb(dbHandler);
        
        
        
        //Delete previous GeoCoords in DB ( To simplify synch )
        dbHandler.deleteGeoCoordsByGeoZoneId(this.getGeoZoneId());
        
        //Save GeoCoords
        for (GeoCoord geoCoord: this.geoCoords) {
            // Each coordinate is saved once. The list is reloaded afterwards, so the in-memory
            // objects are replaced by what the database returns.
            geoCoord.save(dbHandler);
        }
        
        //Load Current DB Data into Memory
        this.loadGeoCoordsFromDb(dbHandler);
        
    }  
    
    /**
     * Inserts the zone when no row with its id exists, and updates it otherwise. With
     * onlyServerAttributes true, the device-side state is first copied from the stored row: the
     * within flag, next ping time, creation time, initialization and GPS flags, and the last valid
     * fix with its provider. The update then keeps those stored values and takes the remaining
     * fields from this object.
     */
    public void saveBase(DatabaseHandler dbHandler, boolean onlyServerAttributes)  {
        
        GeoZone dbGeoZone = dbHandler.getGeoZoneById(this.getGeoZoneId());
                
        
        if( dbGeoZone != null) {
            
            if(onlyServerAttributes) {
                this.setIsWithinValue(dbGeoZone.isWithin());
                this.setGeoZoneNextPingAt(dbGeoZone.getGeoZoneNextPingAt());
                this.setCreatedAt(dbGeoZone.getCreatedAt());
                this.setHasBeenInitialized(dbGeoZone.getHasBeenInitialized());
                this.setIsGpsActive(dbGeoZone.getIsGpsActive());
                this.setGeoZoneLastValidLatitude(dbGeoZone.getGeoZoneLastValidLatitude());
                this.setGeoZoneLastValidLongitude(dbGeoZone.getGeoZoneLastValidLongitude());
                this.setGeoZoneLastValidAccuracy(dbGeoZone.getGeoZoneLastValidAccuracy());
                this.setGeoZoneLastValidSpeed(dbGeoZone.getGeoZoneLastValidSpeed());
                this.setGeoZoneLastValidTime(dbGeoZone.getGeoZoneLastValidTime());
                this.setGeoZoneLastValidProvider(dbGeoZone.getGeoZoneLastValidProvider());
            }
            
            // updatedAt is refreshed only on the update path; an inserted zone keeps whatever
            // updatedAt it was built with.
            this.setUpdatedAt(new Date( System.currentTimeMillis()));
            dbHandler.updateGeoZone(this);
        }else {
            dbHandler.insertGeoZone(this);
        }
        
    }
    
        
    /**
     * Formats a date as day/month/year with 24-hour time at a fixed GMT-05 offset, so no
     * daylight-saving shift applies. A new formatter is made per call, so no SimpleDateFormat
     * instance, which is not thread-safe, is shared.
     */
    private String getFormatedDate(Date date) {
        
            String dateFormat = "dd/MM/yyyy HH:mm:ss";
        
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-05"));
                
            return sdf.format(date); 
    }
   
   /**
    * Lists the zone's fields and then each alert day between separators, showing dates through
    * getFormatedDate. Coordinates and the last valid fix are not included.
    */
   @Override
   public String toString() {
       String returnString = "";
       
       returnString += "-->geoZoneId: "+ this.geoZoneId;
       returnString += " -->geoZoneAlertId: "+ this.geoZoneAlertId;
       returnString += " -->geoZoneDescription: "+ this.geoZoneDescription;
       returnString += " -->geoZoneAccuracyAllowed: "+ this.geoZoneAccuracyAllowed;
       returnString += " -->geoZoneFromDate: "+ this.getFormatedDate(this.geoZoneFromDate);
       returnString += " -->geoZoneUntilDate: "+ this.getFormatedDate(this.geoZoneUntilDate);
       returnString += " -->geoZoneNextPingAt: "+ this.getFormatedDate(this.geoZoneNextPingAt);
       returnString += " -->geoZoneNotifyMobile: "+ this.geoZoneNotifyMobile;
       returnString += " -->geoZoneNotifyEntry: "+ this.geoZoneNotifyEntry;
       returnString += " -->geoZoneNotifyExit: "+ this.geoZoneNotifyExit;
       returnString += " -->geoZoneNotifyGpsDisable: "+ this.geoZoneNotifyGpsDisable;
       returnString += " -->isWithin:                "+ this.isWithinValue;
       returnString += " -->createdAt:               "+ this.getFormatedDate(this.createdAt);
       returnString += " -->updatedAt:               "+ this.getFormatedDate(this.updatedAt);
       
       returnString += " -----GeoAlertDays("+this.geoAlertDays.size()+")----- ";
       
       for (GeoAlertDay geoAlertDay: this.geoAlertDays) {
           
           returnString += " --------------";
           
           returnString += geoAlertDay.toString();
           
           returnString += " --------------";
       }
       
       returnString += " -------------------------------------------";
       
       return returnString;
   }
    
}
