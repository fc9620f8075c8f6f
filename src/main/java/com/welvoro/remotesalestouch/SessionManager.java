/*
 * Refreshes the signed-in user's tracking configuration from the company login web service in the
 * background and applies it. initUpdatingProcess starts a worker thread that posts the stored
 * credentials and device id to the login endpoint, takes the "USUARIO" object from the JSON reply
 * and passes it to updateConfigData. updateConfigData rewrites the CurrentUser record in the
 * database, switches GPS tracking and geozone monitoring through their managers, then starts
 * another thread that reports completion to the server. shouldSessionBeUpdated separately judges a
 * login reply to decide whether such a refresh is due.
 */
package com.welvoro.remotesalestouch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;

import com.welvoro.activeGps.ActiveGps;
import com.welvoro.activeGps.ActiveGpsManager;
import com.welvoro.geozones.GeoZonesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager{
	
	private static final String LOG_TAG = "SessionManager";
	MyService mService;
	DatabaseHandler mDb;
	ActiveGpsManager mActiveGpsManager;
	GeoZonesManager mGeoZonesManager;
	
	/**
	 * URL pieces are joined as host + BASE_URL + company code + endpoint, so for host h and
	 * company c the login URL is h/servicios/c/LoginPedidos.aspx.
	 */
	private final String BASE_URL = "/servicios/";
	private final String SERVICE_URL = "/LoginPedidos.aspx";
	private final String NOTIFY_UPDATE_SERVICE_URL = "/guardar.asmx/RecorridoFullInsert2";
	/**
	 * These two values are sent as the "tipo" and "phone_number" fields of the completion notice.
	 */
	private final String UPDATE_SESSION_BACKGROUND = "_loginUpdatingBackground";
	private final String UPDATE_SESSION_MODE = "UPDATE_SESSION";
	
	/**
	 * @param service context that implements work logic 
	 * @param db database manipulator
	 * @param activeGpsManager manager for GPS tracking service
	 * @param geoZonesManager manager for Geozones monitoring service
	 */
	public SessionManager(MyService service, DatabaseHandler db, ActiveGpsManager activeGpsManager, GeoZonesManager geoZonesManager){
		this.mService = service;
		this.mDb = db;
		this.mActiveGpsManager = activeGpsManager;
		this.mGeoZonesManager = geoZonesManager;
	}	
	
	/* initUpdatingProcess
	 * 
	 * Gets session data from login WS at the repository and updates RS GPS configuration
	 */
	public void initUpdatingProcess(){
		final SessionManager me = this;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Looper.prepare gives this worker thread a message queue, which anything here
				// that creates a Handler needs; loop is never called, so the thread ends when run
				// returns.
				Looper.prepare();

				// The blocking network call runs here, off the caller's thread; a null result
				// skips the update entirely.
				JSONObject loginData = getSessionDataFromServer();				
				Log.d(LOG_TAG, "login data from JSON: "+loginData);
				
				if(loginData != null){
					me.updateConfigData(loginData);
					Log.d(LOG_TAG, "CurrentUser after backUpdate: "+me.mDb.getCurrentUser());
				}					
			}
		}).start();	
	}	
	
	/* shouldSessionBeUpdated
	 * 
	 * @return true if server call request session updating
	 * 
	 * Reviews if there are session changes, server variable backgroundChanges is set as Y, remote session is stored and no changes have been transmitted
	 */
	public boolean shouldSessionBeUpdated(JSONObject loginData){
		// When RemoteSales is inactive, or active with onSession "N", the answer is true only if
		// backgroundChanges is true and updatedAt is strictly greater than the stored last update
		// (updatedAt 1000 against stored 1000 gives false). An active app with any other onSession
		// value, or any exception such as a missing key, gives false.
		try {
			
			Log.d(LOG_TAG, "--> "+loginData.toString()+ ", -->RemoteSales isActive: "+RemoteSales.isActive()+", -->onSession: "+mDb.getCurrentUser().getOnSession()+", -->isActiveGpsString: "+mDb.getCurrentUser().isActiveGpsString());
			
			if(!RemoteSales.isActive()){
				boolean answer =  loginData.getBoolean("backgroundChanges") && (loginData.getLong("updatedAt") > mDb.getCurrentUser().getLastSessionUpdate());
				Log.d(LOG_TAG, "Debe actualizarse la sesion en back: "+answer);
				return answer;
			}
			
			else if(mDb.getCurrentUser().getOnSession().equals("N")){
				Log.d(LOG_TAG, "--> "+loginData.toString());
				Log.d(LOG_TAG, "-->lastSessionUpdate: "+mDb.getCurrentUser().getLastSessionUpdate());
				return loginData.getBoolean("backgroundChanges") && (loginData.getLong("updatedAt") > mDb.getCurrentUser().getLastSessionUpdate());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/* getSessionDataFromServer
	 * 
	 * Connects Web service at repository and return session data from WS
	 * @return JSONObject with session data from responding WS
	 * 
	 */	
	private JSONObject getSessionDataFromServer(){
		// "N" is sent only when getDeviceId_2 throws; a null return is passed on as null.
		String deviceId = "N";
		
		//getting deviceID 
		try {
			deviceId = RemoteSales.getDeviceId_2(); 
			// A 14-digit id gets its Luhn check digit appended, making a 15-digit IMEI; ids of any
			// other length are sent unchanged.
			if(deviceId != null && deviceId.length() == 14){
				deviceId += getImeiCheckDigit(deviceId);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CurrentUser currentUser = mDb.getCurrentUser();
		
    	JSONObject usuario = null;
	    
	    String serverUrl = currentUser.getHost() + BASE_URL + currentUser.getCompanyCode() + SERVICE_URL;
	    
	    // the password is masked in the logged parameters
	    String params = "E="+currentUser.getCompanyCode()+"&U="+currentUser.getCode()+"&C=****&G=N&IMEI="+deviceId;
   	    ConexionHttp conexionHttp = new ConexionHttp(serverUrl);
   	    
   	    Log.d(LOG_TAG, "-->params: "+params);
   	    // Keys and values pair by index. The real password is sent here, in the request body,
   	    // unlike the masked log line.
   	    String result = conexionHttp.conexionPOST(new String[]{"E", "U", "C", "G", "IMEI"}, new String[]{currentUser.getCompanyCode(), currentUser.getCode(), currentUser.getPassword(), "N", deviceId}, false);
   	    
   	    try {
   	    	Log.d(LOG_TAG, "login service response: "+result);
   	    	JSONObject myJson = new JSONObject(result);
   	    	// A reply without "USUARIO" throws here, is caught, and the method returns null.
   	    	usuario = myJson.getJSONObject("USUARIO"); 
   	    	
   	    } catch (JSONException e) {
	        e.printStackTrace();
	    } 
		
		return usuario;
	}
	
	private int getImeiCheckDigit(String deviceId){
		int checkDigit;
        if(deviceId == null || deviceId.length() != 14){
        	throw new IllegalArgumentException("IMEI should be 14 digits");
        }

        int len = deviceId.length();
        int[] imeiArray = new int[len];
        
        char[] c = deviceId.toCharArray();
        for (int i = 0; i < c.length; i++) {
            imeiArray[i] = Character.getNumericValue(c[i]);
        }
        
        //    - add every digit at an even place (0,2,4,..)
        //    - sum up every doubled-digit at an odd place (1,3,5,...)
        //using Luhn algorithm
         
        int total = 0;
        // Worked example for "49015420323751": even places 4,0,5,2,3,3,5 sum to 22; odd places
        // 9,1,4,0,2,7,1 doubled and digit-summed give 9,2,8,0,4,5,2 = 30; total 52, so the check
        // digit is 8.
        for (int i=0; i<len; i++) {
          if (i%2 == 0) {
            total += imeiArray[i];
          } else {
            int doubled = imeiArray[i] * 2;
            // A doubled digit is at most 18, so a two-digit result is reduced to its digit sum: 14
            // adds 4, then 1.
            if(doubled >= 10){
              total += (doubled % 10);
              doubled = doubled / 10;
            }
            total += doubled;
          }
        }
         
        // The outer modulo turns a total that is already a multiple of 10 into digit 0 instead of
        // 10.
        checkDigit = (10 - (total % 10)) % 10;
		return checkDigit;
	}

	/* notifyFinishUpdateToServer
	 * 
	 * Sends server notification about finishing session updating
	 */
	private void notifyFinishUpdateToServer(){
		Log.d(LOG_TAG, "Trata de transmitir notificacion de actualizacion");
		
		
		// The user record is read on the calling thread and captured as final for the Runnable.
		CurrentUser currentUser = mDb.getCurrentUser();
		final CurrentUser myCurrentUser = currentUser;
    	final SessionManager me = this;
		
    	new Thread(new Runnable() {
			
			@Override
			public void run() {

				Looper.prepare();					
				
				//getting deviceID 
				String deviceId = "N";
				try {
					// Unlike the login request, this id is not extended with a check digit.
					deviceId = RemoteSales.getDeviceId_2();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
				String serverUrl = myCurrentUser.getHost() + BASE_URL + myCurrentUser.getCompanyCode() + NOTIFY_UPDATE_SERVICE_URL;
				ConexionHttp conexionHttp = new ConexionHttp(serverUrl);
				
				String[] postKeys = new String[]{"Empresa", "Encuestador", "Fecha", "longitud", "latitud", "tipo", "phone_number", "sim_sn", "network_operator", "imei", "direccion", "PRECISION", "BATERIA"};
				// Values pair with postKeys by index; coordinates are sent as "0" and precision as
				// "-1".
				String[] postVals = new String[]{myCurrentUser.getCompanyCode(), myCurrentUser.getCode(), me.getFormatedDate(), "0", "0", UPDATE_SESSION_BACKGROUND, UPDATE_SESSION_MODE, "N", "N", deviceId, "N", "-1", Float.toString(getBatteryLevel())};
				
				String result = conexionHttp.conexionPOST(postKeys, postVals, false);
				String feedback = "N";
				
				// The feedback is only logged; no outcome of this notice changes any state.
				if(result != null && !result.equals("")){
					try {
						// The text of the XML "int" element becomes the feedback; a parse failure
						// leaves "N".
						feedback = ActiveGps.parseXmlToStringResponse(result, "int");
					} catch (Exception e) {
						Log.d(LOG_TAG, "Error al parsear XML de respuesta. Detalle: "+e.getMessage());
						e.printStackTrace();
					}
					
				}else{
					feedback = "respuesta nula del servidor";
				}
				Log.d(LOG_TAG, "respuesta del servidor tras notifyFinishUpdateToServer: "+feedback);
	    	}
    	}).start();
	}
	
	/* updateConfigData
	 * 
	 * updates session variables with data read from web services login response
	 * @param loginData contains data read from web service login response
	 */
	private void updateConfigData(JSONObject loginData){
		// Any JSONException from a required key (FECHA_ACTUALIZACION, GPS_ACTIVO,
		// GEOCERCAS_ACTIVA, HOST) jumps to the outer catch before updateCurrentUser, so nothing is
		// saved, the managers are untouched and no completion notice is sent.
		CurrentUser user = mDb.getCurrentUser();
		
		try {
			long gpsFrequency;
			try {
				// The server sends minutes. For example, 5 becomes 300000 ms, and 0, a missing or a
				// non-numeric value becomes the 1800000 ms default (30 minutes).
				gpsFrequency = loginData.getLong("GPS_FRECUENCIA")* 60000L;			
				gpsFrequency = gpsFrequency== 0? 1800000 : gpsFrequency;
			} catch (Exception e) {
				e.printStackTrace();
				gpsFrequency = 1800000L;
			}
			
			Log.d(LOG_TAG, "currentUser GpsFrequency: "+user.getGpsFrequency()+", gpsFrequency: "+gpsFrequency);
			// The comparison uses the stored interval before it is overwritten, and the flag is
			// passed to enableGps so that a changed interval can be acted on.
			boolean hasFrequencyChange = user.getGpsFrequency() == gpsFrequency ? false : true;
			Log.d(LOG_TAG, "hasFrequencyChange: "+hasFrequencyChange);
			user.setGpsFrequency(gpsFrequency);
			
			user.setActiveGeoZones(loginData.getString("GEOCERCAS_ACTIVA"));
			user.setActiveGps(loginData.getString("GPS_ACTIVO"));
			user.setLastSessionUpdate(loginData.getLong("FECHA_ACTUALIZACION"));
			
			JSONObject fromTime = new JSONObject();
			JSONObject untilTime = new JSONObject();
			JSONObject days = new JSONObject();
			
			//asignando el tiempo de inicio y fin del dia
			try {				
				// For "08:30" hour "08" and minute "30" are stored as strings; a value without
				// exactly one colon becomes 0:00, and a missing key throws, is caught, and leaves
				// fromTime empty.
				if(loginData.getString("HORA_INICIO") != null){
					String[] interval = loginData.getString("HORA_INICIO").split(":");
					if(interval.length == 2){
						fromTime.put("hour", interval[0]);
						fromTime.put("minute", interval[1]);
					}else{
						fromTime.put("hour", 0);
						fromTime.put("minute", 0);
					}
				}
				else{
					fromTime.put("hour", 0);
					fromTime.put("minute", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {				
				// Same parsing as the start time, but the fallback is 23:59, the end of the day.
				if(loginData.getString("HORA_FIN") != null){
					String[] interval = loginData.getString("HORA_FIN").split(":");
					if(interval.length == 2){
						untilTime.put("hour", interval[0]);
						untilTime.put("minute", interval[1]);
					}else{
						untilTime.put("hour", 23);
						untilTime.put("minute", 59);
					}
				}
				else{
					untilTime.put("hour", 23);
					untilTime.put("minute", 59);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//asignado los dias de envio de posicion
			try {
				// Only the exact string "Y" enables a day; a missing day key throws and stops the
				// block, so that day and all later ones are absent from the days object.
				boolean monday = (loginData.getString("LUN") != null && loginData.getString("LUN").equals("Y")) ? true : false;
				days.put("mon", monday);
				
				boolean tuesday = (loginData.getString("MAR") != null && loginData.getString("MAR").equals("Y")) ? true : false;
				days.put("tue", tuesday);

				boolean wednesday = (loginData.getString("MIE") != null && loginData.getString("MIE").equals("Y")) ? true : false;
				days.put("wed", wednesday);
				
				boolean thursday = (loginData.getString("JUE") != null && loginData.getString("JUE").equals("Y")) ? true : false;
				days.put("thu", thursday);
				
				boolean friday = (loginData.getString("VIE") != null && loginData.getString("VIE").equals("Y")) ? true : false;
				days.put("fri", friday);
				
				boolean saturday = (loginData.getString("SAB") != null && loginData.getString("SAB").equals("Y")) ? true : false;
				days.put("sat", saturday);
				
				boolean sunday = (loginData.getString("DOM") != null && loginData.getString("DOM").equals("Y")) ? true : false;
				days.put("sun", sunday);
			} catch (JSONException e) {
				e.printStackTrace();
			}										
						
			user.setActiveGpsFromTime(fromTime);
			user.setActiveGpsUntilTime(untilTime);
			user.setActiveGpsTransmitionDays(days);
			
				
			try {
				// A missing VARIACION_POSICION falls back to "N".
				user.setActiveGpsByPositionVariation(loginData.getString("VARIACION_POSICION"));
				
			} catch (Exception e) {
				user.setActiveGpsByPositionVariation("N");
			}
			
			try {
				// A missing or non-numeric VARIACION_POSICION_METROS falls back to 30.
				user.setActiveGpsPositionVariationMeters(loginData.getDouble("VARIACION_POSICION_METROS"));
			} catch (Exception e) {
				user.setActiveGpsPositionVariationMeters(30);
			}
			
			user.setHost(loginData.getString("HOST"));
				
			mDb.updateCurrentUser(user);
			
			Log.d(LOG_TAG, "new currentUser: "+user);
			// The managers are updated only after the record is saved, because
			// updateActiveGpsConfigValue reads the user back from the database.
			updateActiveGpsConfigValue(loginData.getString("GPS_ACTIVO"), hasFrequencyChange);
			updateGeoZonesConfigValue(loginData.getString("GEOCERCAS_ACTIVA"));
			
			final SessionManager me = this;
			// notifyFinishUpdateToServer starts its own thread as well, so the request runs two
			// threads away from this one.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();					
					me.notifyFinishUpdateToServer();
				}
			}).start();
		} catch (JSONException e) {
			Log.d(LOG_TAG, "JSON EXCEPTION");
			e.printStackTrace();
		}
		
	}
	
	/* updateActiveGpsConfigValue
	 * 
	 * updates session variables about GPS tracking
	 * @param activeGpsString is data related to GPS tracking
	 */
	private void updateActiveGpsConfigValue(String activeGpsString, boolean hasFrequencyChange){
		// "N" disables GPS; "Y" enables it only for a user with onSession "Y" when the manager
		// allows it, and otherwise disables it if it is running; "Z" enables it whenever allowed,
		// whatever the session; any other value changes nothing.
		CurrentUser user = mDb.getCurrentUser();
		
		if(activeGpsString.equals("N")){
			mActiveGpsManager.disableGps();
			 
		}else if(activeGpsString.equals("Y")){
			if(user.getOnSession().equals("Y")){
				if(mActiveGpsManager.canEnableGps()){
					mActiveGpsManager.enableGps(hasFrequencyChange);
				}
			}else{
				if(mActiveGpsManager.isGpsEnabled()){
					mActiveGpsManager.disableGps();
				}
			}
			
		}else if(activeGpsString.equals("Z") && mActiveGpsManager.canEnableGps()){
			mActiveGpsManager.enableGps(hasFrequencyChange);
		}
	}
	
	/**
	 * Only "Y" enables monitoring, and only if the alarm is not already on; any other value, null
	 * included, disables it.
	 */
	private void updateGeoZonesConfigValue(String activeGeoZones) {
		if ("Y".equals(activeGeoZones)) {
			if (!mGeoZonesManager.isAlarmEnable()) {
				mGeoZonesManager.enableActiveGeoZones();
			}
		} else {
			mGeoZonesManager.disableActiveGeoZones();
		}
		
	}

	/* getFormatedDate
	 * 
	 * Generates current date with GMT-5
	 * @return String with following format: dd/MM/yyyy HH:mm:ss
	 */
	private String getFormatedDate(){
		// "GMT-05" is a fixed offset with no daylight saving, and Locale.US keeps the digits
		// ASCII, in day/month/year order.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		Date date = new Date();
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-05"));
		return dateFormat.format(date);
	}
	
	/*
	 *  getBatteryLevel
	 *  
	 *  @return battery level represent by float
	 */
	private float getBatteryLevel() {
		try {
			// Registering a null receiver does not subscribe; it returns the last sticky battery
			// broadcast.
			Intent batteryIntent = mService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			// fall back to 50% when level or scale is unavailable
		    if(level == -1 || scale == -1) {
		        // Missing level or scale extras give 50, while an exception, such as a null
		        // intent, gives 0.
		        return 50.0f;
		    }
	
		    // The result is a percentage: level 3 with scale 4 gives 75.0.
		    return ((float)level / (float)scale) * 100.0f;
			
		}catch(Exception e) {
			return 0.0f;
			
		}
	    
	}
}
