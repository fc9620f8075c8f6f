/*
 * Plain value object for one coordinate point that belongs to a geo zone; it writes itself through
 * DatabaseHandler.
 */
package com.welvoro.geozones;

import com.welvoro.remotesalestouch.DatabaseHandler;

public class GeoCoord {
	
	/**
	 * Row id, used as the key in save to choose between update and insert.
	 */
	int id;
	int geoZoneId; 
	double latitude;
	double longitude;
	
	public GeoCoord(int id, int geoZoneId, double latitude, double longitude){
		this.id = id;
		this.geoZoneId = geoZoneId;
		this.latitude =  latitude;
		this.longitude = longitude;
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
	
	/**
	 * Upsert keyed on id: an existing row with this id is updated, otherwise a new row is
	 * inserted. Calling save twice with the same id therefore leaves one row, not two.
	 */
	public void save(DatabaseHandler db){
		if(db.existsGeoCoordById(getId())){
			db.updateGeoCoord(this);
		}else{
			db.insertGeoCoord(this);
		}
	}

	@Override
	public String toString() {
		return "--> id: "+this.id+" --> geoZoneId: "+this.geoZoneId+" --> latitude: "+this.latitude+" --> longitude: "+this.longitude;
	}
	
	

}
