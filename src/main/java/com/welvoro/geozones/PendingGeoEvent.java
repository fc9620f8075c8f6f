/*
 * Mutable record of one location event tied to a geo alert, holding position, accuracy, motion,
 * battery, device and app identifiers, a mock-location flag and free tracking text. It is
 * persisted through DatabaseHandler, and an id of -1 means it has not been stored yet. save
 * inserts only such an event and then adopts the row id the database returns; delete acts only on
 * stored events. toString writes every field except id, companyCode, userCode and imei into one
 * log line.
 */
package com.welvoro.geozones;

import android.util.Log;

import com.welvoro.remotesalestouch.DatabaseHandler;

import java.sql.Date;

public class PendingGeoEvent {
	private final String LOG_TAG = "PendingGeoEvent";

    /**
     * Database row id, or -1 while the event has not been inserted; save and delete both branch on
     * this value.
     */
    long id;
    /**
     * Event and location type codes are stored as given, with no range check here.
     */
    int eventType;
    int locationType;
    int accuracy;
    int altitudeAccuracy;
    int geoAlertId;
    double altitude;
    float heading;
    float speed;
    float battery;
    double latitude;
    double longitude;
	String companyCode;
	String userCode;
	/**
	 * java.sql.Date keeps milliseconds, but its toString prints only the year-month-day part, so
	 * toString shows no time of day.
	 */
	Date generatedDate;
	String imei;
	String app_version;
    double distance_to_zone;
	boolean isMockLocation;
	String trackingData;

    /**
     * The id parameter is an int widened into the long field; pass -1 for an event that still has
     * to be saved.
     */
    public PendingGeoEvent(
			int id,
			String companyCode,
			String userCode,
			int event_type,
			int location_type,
			double latitude,
			double longitude,
			int accuracy,
			double altitude,
			int altitude_accuracy,
			float heading,
			float speed,
			float battery,
			Date generated_date,
			int geo_alert_id,
			String imei,
			String app_version,
            double distance_to_zone,
			boolean isMockLocation,
			String trackingData) {
		this.id							= id;
		this.companyCode				= companyCode;
		this.userCode					= userCode;
		this.eventType   				= event_type;
		this.locationType				= location_type;
		this.latitude                   = latitude;
		this.longitude                  = longitude;
		this.accuracy  					= accuracy;
		this.altitude					= altitude;
		this.altitudeAccuracy           = altitude_accuracy;
		this.heading  					= heading;
		this.speed						= speed;
		this.battery 					= battery;
		this.generatedDate				= generated_date;
		this.geoAlertId 				= geo_alert_id;
		this.imei						= imei;
		this.app_version                = app_version;
        this.distance_to_zone           = distance_to_zone;
		this.isMockLocation 			= isMockLocation;
		this.trackingData 				= trackingData;
	}

	public void setTrackingData(String trackingData){
		this.trackingData = trackingData;
	}

	public String getTrackingData(){
		return this.trackingData;
	}

	public boolean isMockLocation(){
		return this.isMockLocation;
	}

	public void setMockLocation(boolean mockLocation){
		this.isMockLocation = mockLocation;
	}

	public double getDistance_to_zone(){
		return  distance_to_zone;
	}

	public void setDistance_to_zone(double distance_to_zone){
		this.distance_to_zone = distance_to_zone;
	}

	public String getImei(){
		return imei;
	}

	public void setImei(String imei){
		this.imei = imei;
	}

	public String getApp_version(){
		return app_version;
	}

	public void setApp_version(String app_version){
		this.app_version = app_version;
	}
    
	public long getId() {
		return id;
	}

	/**
	 * Two setId overloads exist; save passes the long row id returned by the database, which
	 * selects this one.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Widens an int id, so callers holding an int need no cast.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getLocationType() {
		return locationType;
	}

	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public int getAltitudeAccuracy() {
		return altitudeAccuracy;
	}

	public void setAltitudeAccuracy(int altitudeAccuracy) {
		this.altitudeAccuracy = altitudeAccuracy;
	}
	
	

	/**
	 * Metodo que devuelve el ID de la geoalerta
	 */
	public int getGeoAlertId() {
		return geoAlertId;
	}

	/**
	 * Metodo que cambia el ID de la Geo Alerta
	 */
	public void setGeoAlertId(int geoAlertId) {
		this.geoAlertId = geoAlertId;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBattery() {
		return battery;
	}

	public void setBattery(float battery) {
		this.battery = battery;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getCompanyCode(){
		return companyCode;
	}

	public void setCompanyCode(String companyCode){
		this.companyCode = companyCode;
	}

	public String getUserCode(){
		return userCode;
	}

	public void setUserCode(String userCode){
		this.userCode = userCode;
	}
	
	/**
	 * Metodo que devuelve la fecha en la que se creo esta alerta
	 * @return fecha de creacion
	 */
	public Date getGeneratedDate() {
		return generatedDate;
	}

	/**
	 * Metodo que cambia la fecha en que se creo la alerta
	 */
	public void setGeneratedDate(Date generatedDate) {
		this.generatedDate = generatedDate;
	}

    /**
     * Método para guardar en bd
     */
	public void save(DatabaseHandler db){
		Log.d(LOG_TAG, "Call Save Method");
		if(this.getId() == -1){
			long id = db.insertPendingGeoEvent(this);
			Log.d(LOG_TAG, "Save: "+id);
			setId(id);
		}
	}

    /**
     * Método para borrar de bd
     */
	public void delete(DatabaseHandler db){
		// An unsaved event is skipped. After deletion, id keeps its old value, so a later save
		// will not insert the event again.
		if(this.getId() != -1){
			db.deletePendingGeoEvent(this);
		}
	}
	
	@Override
	public String toString() {
		// Labels are joined without separators, so the text reads like "event type: 3location
		// type: 1latitude: ...".
		return "PendingGeoEvent: " + 
			   "event type: " + this.getEventType() + "location type: " + this.getLocationType() + 
			   "latitude: " + this.getLatitude() + "longitude: " + this.getLongitude() + 
			   "accuracy: " + this.getAccuracy() + "altitude: " + this.getAltitude() + 
			   "altitude accuracy: " + this.getAltitudeAccuracy() + "heading: " + this.getHeading() + 
			   "speed: " + this.getSpeed() + "battery: " + this.getBattery() + 
			   "generated_date: " + this.getGeneratedDate() + "geoAlertId: " + this.getGeoAlertId() +
				"app_version: " + this.getApp_version() + "distance_to_zone: " + this.getDistance_to_zone() +
				"isMockLocation: " + this.isMockLocation() + "trackingData: " + this.getTrackingData();
	}
}
