/*
 * Answers Cordova bridge calls for device diagnostics and shortcuts to system settings screens.
 * execute matches the action string, calls one method and replies through the CallbackContext,
 * mostly with booleans sent as the strings "true" or "false". Most checks read system services or
 * Settings through the activity or web view context and reply at once. isNetworkAvailable and
 * getCurrentLocation reply later, from a pool thread or a location task listener, and window or
 * view changes are posted with runOnUiThread. No state is kept between calls; each call looks up
 * its services again.
 */
package org.apache.cordova.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.welvoro.activeGps.Position;
import com.welvoro.activeGpsTwo.ActiveGpsTwoUtils;
import com.welvoro.remotesalestouch.DatabaseHandler;
import com.welvoro.remotesalestouch.RemoteSales;
import com.welvoro.remotesalestouch.utils.RootUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnostic extends CordovaPlugin {

	private static final String LOG_TAG = "Diagnostic";

	/**
	 * Dispatches on the exact, case-sensitive action name. An unmatched name returns false, which
	 * Cordova reports to JavaScript as an invalid action. Every matched branch returns true, even
	 * when its reply is sent later or is an error. Boolean results travel as the strings "true"
	 * and "false", so the JavaScript side must compare strings.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing Diagnostic Plugin");

		if ("isLocationEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isLocationEnabled()));

		} else if ("switchToLocationSettings".equals(action)) {
			this.switchToLocationSettings();
			callbackContext.success();

		} else if ("isGpsEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isGpsEnabled()));
			
		} else if ("isWirelessNetworkLocationEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isWirelessNetworkLocationEnabled()));
			
		} else if ("isWifiEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isWifiEnabled()));

		} else if ("switchToWifiSettings".equals(action)) {
			this.switchToWifiSettings();
			callbackContext.success();
			
		} else if ("isBluetoothEnabled".equals(action)) {
			Log.d("Diagnostic", "llama al plugin isBluetoothEnabled");
			callbackContext.success(Boolean.toString(this.isBluetoothEnabled()));

		} else if ("switchToBluetoothSettings".equals(action)) {
			this.switchToBluetoothSettings();
			callbackContext.success();
			
		} else if ("isAutoTimeEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isAutoTimeEnabled()));

		} else if ("isAutoTimeZoneEnabled".equals(action)) {
			callbackContext.success(Boolean.toString(this.isAutoTimeZoneEnabled()));
			
		} else if ("switchToDateSettings".equals(action)) {
			this.switchToDateSettings();
			callbackContext.success();
			
		} else if ("isMobileDataEnabled".equals(action)) {
			Log.d("Diagnostic", "llama al plugin isMobileDataEnabled");
			callbackContext.success(Boolean.toString(this.isMobileDataEnabled()));

		} else if ("switchToWirelessSettings".equals(action)) {
			this.switchToWirelessSettings();
			callbackContext.success();
			
		} else if ("hasMobileDataCapability".equals(action)) {
			callbackContext.success(Boolean.toString(this.hasMobileDataCapability()));
			
		} else if ("areThereMockPermissionApps".equals(action)) {
			callbackContext.success(Boolean.toString(this.areThereMockPermissionApps()));
			
		} else if ("isMockSettingsON".equals(action)) {
			callbackContext.success(Boolean.toString(this.isMockSettingsON()));
			
		} else if ("isAlwaysFinishActivitiesON".equals(action)) {
			callbackContext.success(Boolean.toString(this.isAlwaysFinishActivitiesON()));
			
		} else if ("isCurrentTimeZoneValid".equals(action)) {
			// A missing or non-string args[0] makes getString throw, and the reply is then "true",
			// the same as a matching zone.
			try {
				callbackContext.success(Boolean.toString(this.isCurrentTimeZoneValid(args.getString(0))));
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.success("true");
			}					
		} else if ("getCurrentTimeZoneName".equals(action)) {
			callbackContext.success(this.getCurrentTimeZoneName());
			
		} else if ("switchToDevelopmentSettings".equals(action)) {
			this.switchToDevelopmentSettings();
			callbackContext.success();
			
		} else if ("getGpsStatus".equals(action)) {
			callbackContext.success(this.getGpsStatus());
			
		} else if ("enableHardwareAcceleration".equals(action)) {
			callbackContext.success(Boolean.toString(this.enableHardwareAcceleration()));
			
		} else if ("disableHardwareAcceleration".equals(action)) {
			callbackContext.success(Boolean.toString(this.disableHardwareAcceleration()));
			
		} else if ("isNetworkAvailable".equals(action)) {
			Log.d(LOG_TAG, "isNetworkAvailable args: " + args);
			// Replies asynchronously; args[0] is the URL to probe and args[1] the timeout in
			// seconds.
			this.isNetworkAvailable(args, callbackContext);
		}else if ("isDeviceConnected".equals(action)) {
			Log.d(LOG_TAG, "isDeviceConnected args: " + args);
			callbackContext.success(Boolean.toString(this.isDeviceConnected()));
		}else if ("isDeviceRooted".equals(action)) {
			Log.d(LOG_TAG, "isDeviceRooted args: " + args);
			callbackContext.success(Boolean.toString(this.isDeviceRooted()));
		}else if ("changeOrientationScreen".equals(action)) {
			// Any orientation string is accepted, and the reply is "true" whether or not the
			// argument could be read.
			try {
				this.changeOrientationScreen(args.getString(0));
				callbackContext.success("true");
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.success("true");
			}
		} else if ("getStorageInfo".equals(action)) {
			callbackContext.success(this.getStorageInfo());
			
		} else if ("switchToInternalStorageSettings".equals(action)) {
			this.switchToInternalStorageSettings();
			callbackContext.success();
			
		} else if ("getCurrentDateTimeAsMs".equals(action)) {
			// Sent as a string of epoch milliseconds rather than a number, like the other string
			// replies.
			long ms = this.getCurrentDateTimeAsMs();
			callbackContext.success(Long.toString(ms));
		
		} else if ("restartApp".equals(action)) {
			// restartApp ends the process on Honeycomb and later, so this reply goes out only on
			// older releases, where it carries "false".
			boolean out = this.restartApp();
			callbackContext.success(Boolean.toString(out));
			
		} else if("getCurrentLocation".equals(action)) {
        	// No reply is sent here: getCurrentLocation answers from its task listener after
        	// execute has already returned true.
        	this.getCurrentLocation(callbackContext);
			
    	} else if("disabledScreenshot".equals(action)) {
			// The success reply is sent even when args[0] is missing; the flag change itself runs
			// later on the UI thread.
			try {
				this.disabledScreenshot(args.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.success();
			
		} else if("insertManualLocationPending".equals(action)) {
			// The whole args array is passed on, and it must hold seven string entries.
			this.insertManualLocationPending(args, callbackContext);
			
		} else {
			Log.d(LOG_TAG, "Invalid action");
			return false;
		}

		return true;
	}

	/**
	 * True when either the GPS or the network provider is on. Because || short-circuits, the
	 * network provider is queried only when GPS is off.
	 */
	public boolean isLocationEnabled() {
		boolean enabled = (this.isGpsEnabled() || this.isWirelessNetworkLocationEnabled());
		Log.d(LOG_TAG, "Location enabled: " + enabled);
		return enabled;
	}

	/**
	 * The switchTo methods only open a system settings screen; execute replies success at once and
	 * never learns what the user changes there.
	 */
	public void switchToLocationSettings() {
		Log.d(LOG_TAG, "Switch to Location Settings");
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}

	public boolean isGpsEnabled() {
		boolean enabled = isLocationProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.d(LOG_TAG, "GPS enabled: " + enabled);
		return enabled;
	}

	public boolean isWirelessNetworkLocationEnabled() {
		boolean enabled = isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Log.d(LOG_TAG, "Wireless Network Location enabled: " + enabled);
		return enabled;
	}

	/**
	 * Reads the user's on/off switch for the provider from LocationManager, not whether a fix is
	 * currently available.
	 */
	private boolean isLocationProviderEnabled(String locationProvider) {
		LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(locationProvider);
	}
	
	public boolean isWifiEnabled() {
	    WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
	    boolean enabled = wifiManager.isWifiEnabled();
	    Log.d(LOG_TAG, "Wifi enabled: " + enabled);
	    return enabled;
		
	}
	
	public void switchToWifiSettings() {
		Log.d(LOG_TAG, "Switch to Wifi Settings");
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
	public boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter.
		boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		Log.d(LOG_TAG, "Bluetooth enabled: " + enabled);
		return enabled;
	}

	public void switchToBluetoothSettings() {
		Log.d(LOG_TAG, "Switch to Bluetooth Settings");
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
	/**
	 * Uses Settings.Global above JELLY_BEAN (API 16), that is from API 17, and Settings.System
	 * before that. AUTO_TIME is 1 when network-provided time is on. A missing setting counts as
	 * enabled.
	 */
	public boolean isAutoTimeEnabled() {
		try {
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
	            return Settings.Global.getInt(
	                    this.cordova.getActivity().getContentResolver(),
	                    android.provider.Settings.Global.AUTO_TIME) == 1;
	        } else {
	            return Settings.System.getInt(
	                    this.cordova.getActivity().getContentResolver(),
	                    android.provider.Settings.System.AUTO_TIME) == 1;
	        }
	    } catch (SettingNotFoundException e) {
	    	Log.d("PROBANDO ANDO: ","--> fallo");
	        return true;
	    }
	}

	/**
	 * Uses the same version split as isAutoTimeEnabled. Each branch reads the setting once for the
	 * log and again for the result, so a missing setting already throws in the log call, and the
	 * catch then answers true.
	 */
	public boolean isAutoTimeZoneEnabled() {
		try {
			TimeZone tz = TimeZone.getDefault();
			System.out.println("TimeZone   " + tz.getDisplayName(false,TimeZone.SHORT) + " Timezon id :: " + tz.getID());
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
	        	Log.d("----DIAGNOSTIC----","AUTO_TIME_ZONE: "+Settings.Global.getInt(this.cordova.getActivity().getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE));
	        	
	            return Settings.Global.getInt(
	                    this.cordova.getActivity().getContentResolver(),
	                    android.provider.Settings.Global.AUTO_TIME_ZONE) == 1;
	        } else {
	            
	            Log.d("----DIAGNOSTIC----","AUTO_TIME_ZONE: "+Settings.System.getInt(this.cordova.getActivity().getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE));
	        	
	            return Settings.System.getInt(
	                    this.cordova.getActivity().getContentResolver(),
	                    android.provider.Settings.System.AUTO_TIME_ZONE) == 1;
	        }
	    } catch (SettingNotFoundException e) {
	    	Log.d("PROBANDO ANDO: ","--> fallo");
	        return true;
	    }
	}

    /**
     * Compares zone IDs ignoring case, folded with a fixed English locale so the result does not
     * depend on the device language. For example, "america/lima" matches a device zone
     * "America/Lima". The display name is only logged.
     */
    public boolean isCurrentTimeZoneValid(String validTimeZone) {
        TimeZone tz = TimeZone.getDefault();
        Log.d(LOG_TAG, "TimeZone   " + tz.getDisplayName(false,TimeZone.SHORT) + " Timezon id :: " + tz.getID());
        String currentId = tz.getID().toLowerCase(Locale.ENGLISH);
        String validId = validTimeZone.toLowerCase(Locale.ENGLISH);
        return validId.equals(currentId);
    }

    /**
     * Returns the long, non-daylight display name in the device's default locale, so the text
     * changes with the device language, unlike the ID compared by isCurrentTimeZoneValid.
     */
    public String getCurrentTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName(false,TimeZone.LONG);
        Log.d(LOG_TAG, "TimeZone   " + tzName);
        return tzName;
    }

    public void switchToDateSettings() {
		Log.d(LOG_TAG, "Switch to Bluetooth Settings");
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
	/**
	 * Calls ConnectivityManager's non-public getMobileDataEnabled by reflection. Any failure falls
	 * through to false: the method is absent, access is refused, or a null result fails the
	 * Boolean unboxing.
	 */
	public boolean isMobileDataEnabled() {
		boolean mobileDataEnabled = false;    
        ConnectivityManager cm = (ConnectivityManager) this.webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
		    Class<?> cmClass = Class.forName(cm.getClass().getName());
		    Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
		    method.setAccessible(true); // Make the method callable
		    // get the setting for "mobile data"
		    mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
		    // Some problem accessible private API
		}        
        return mobileDataEnabled;
	}

	/**
	 * Opens the data roaming settings screen.
	 */
	public void switchToWirelessSettings() {
		Log.d(LOG_TAG, "Switch to Wireless Settings");
		Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
	/**
	 * A null NetworkInfo for TYPE_MOBILE means the device has no mobile network type at all. A
	 * non-null result says nothing about whether mobile data is currently on.
	 */
	public boolean hasMobileDataCapability() {
		ConnectivityManager cm = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null);
	}
	
	/**
	 * Walks every installed package and counts requested ACCESS_MOCK_LOCATION entries, skipping
	 * this app's own package. A package removed between listing and lookup throws
	 * NameNotFoundException and is skipped. Only whether the count is above zero is returned.
	 */
	public boolean areThereMockPermissionApps() {
		int count = 0;

		PackageManager packageManager = this.webView.getContext().getPackageManager();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo applicationInfo : packages) {
			try {

				PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName,PackageManager.GET_PERMISSIONS);

				// Get Permissions
				String[] requestedPermissions = packageInfo.requestedPermissions;

				if(requestedPermissions != null) {
					for (int i = 0; i < requestedPermissions.length; i++) {
						if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") && !applicationInfo.packageName.equals(this.webView.getContext().getPackageName())) {
							count++;
							Log.d(LOG_TAG, "NOMBRE: "+ applicationInfo.loadLabel(packageManager));
						}
					}
				}
			} catch (NameNotFoundException e) {
				Log.d(LOG_TAG, "Got exception " + e.getMessage());
			}
		}

		return count > 0;

	}
	
	/**
	 * Without fine-location permission the answer is false. On API 18 and later it looks only at
	 * the last cached fused location from the Google API client that the activity class supplies:
	 * true only if that fix exists and came from a mock provider, so no cached fix means false.
	 * Before API 18 it reads the secure mock_location setting, where anything but "0" is true. Any
	 * exception, such as a missing setting read as null, yields false.
	 */
	public boolean isMockSettingsON() {
		if (ContextCompat.checkSelfPermission( 
				this.cordova.getActivity().getApplicationContext(), 
				android.Manifest.permission.ACCESS_FINE_LOCATION) == 
				PackageManager.PERMISSION_GRANTED) {
			Location mockLocation = LocationServices.FusedLocationApi.getLastLocation(
				RemoteSales.getGoogleApiClient()
			);

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if(mockLocation != null && mockLocation.isFromMockProvider()) {
						//if we are here, it means there is a location from mock service, but it's possible that it's a real location and a mock provider.
						return true;
					} else {
						return false;
					}
				} else {
					return !Settings.Secure.getString(this.webView.getContext().getContentResolver(),"mock_location").equals("0");
				}
			} catch (Exception e){
				e.printStackTrace();
				Log.d(LOG_TAG, "Error en isMockSettingsON");
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Reads the developer option that destroys each activity as soon as the user leaves it.
	 * Settings.System holds it below API 17 and Settings.Global from API 17 on. A missing value
	 * defaults to 0, which counts as off.
	 */
	public boolean isAlwaysFinishActivitiesON() {
		int alwaysFinishActivitiesInt = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alwaysFinishActivitiesInt = Settings.System.getInt(this.webView.getContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		} else {
			alwaysFinishActivitiesInt = Settings.Global.getInt(this.webView.getContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}
		return alwaysFinishActivitiesInt == 1;
	}
	
	/**
	 * Opens the developer options screen.
	 */
	public void switchToDevelopmentSettings() {
		Log.d(LOG_TAG, "Switch to Wireless Settings");
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
    /**
     * Synchronous counterpart of getCurrentLocation, using the last cached fix from the legacy
     * FusedLocationApi. Returns {} when permission is missing, no fix is cached or a put fails.
     * Otherwise it returns {"coords":{"latitude","longitude","accuracy"}}, with no timestamp.
     */
    public JSONObject getGpsStatus() {
		JSONObject lastLocationPosition = new JSONObject();

		if (ContextCompat.checkSelfPermission(
			this.cordova.getActivity().getApplicationContext(), 
			android.Manifest.permission.ACCESS_FINE_LOCATION) == 
			PackageManager.PERMISSION_GRANTED) {

			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(
				RemoteSales.getGoogleApiClient());

			// No cached location yet: leave the result empty
			if (lastLocation != null) {
				try {	
	                /* Append coords data to jsonObj. */
	                JSONObject coords = new JSONObject();
	                coords.put("latitude", lastLocation.getLatitude());
	                coords.put("longitude", lastLocation.getLongitude());
	                coords.put("accuracy", lastLocation.getAccuracy());
	                /* Append 'coords' data to jsonObj. */
	                lastLocationPosition.put("coords", coords);

	                Log.d(LOG_TAG, "Todo ok en getGpsStatus");
				} catch (JSONException e) {
					e.printStackTrace();
		  			Log.d(LOG_TAG, "Error en getGpsStatus");
				}
			}
		}

		return lastLocationPosition;
	}

	/**
	 * Replies asynchronously: the lambda runs when the fused client's last-location task finishes,
	 * after execute has returned. A failed task or a null result, which occurs when no fix is
	 * cached, becomes an error reply. Success carries timestampMs (the fix time in epoch
	 * milliseconds) and coords. The JSON object is filled only inside the listener.
	 */
	public void getCurrentLocation(final CallbackContext callbackContext) {
    	JSONObject lastLocationPosition = new JSONObject();
    	if (ContextCompat.checkSelfPermission(
	    		this.cordova.getActivity().getApplicationContext(), 
	    		android.Manifest.permission.ACCESS_FINE_LOCATION) == 
	    		PackageManager.PERMISSION_GRANTED) {
    		try {
    			FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.cordova.getActivity().getApplicationContext());

				mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
					if(task.isSuccessful() && task.getResult() != null){
						Location location = task.getResult();
						try {	
							/* Append coords data to jsonObj. */
							JSONObject coords = new JSONObject();
							coords.put("latitude", location.getLatitude());
							coords.put("longitude", location.getLongitude());
							coords.put("accuracy", location.getAccuracy());
							
							/* Append 'timestampMs' data to jsonObj. */
							lastLocationPosition.put("timestampMs",location.getTime());
							/* Append 'coords' data to jsonObj. */
							lastLocationPosition.put("coords", coords);
							callbackContext.success(lastLocationPosition);
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error("Error: " + e.getMessage());
						}
					}else {
						callbackContext.error("Ubicación no obtenida");
					}
				});
			} catch (SecurityException e) {
				e.printStackTrace();
				callbackContext.error("Error: " + e.getMessage());
			}
		}else {
			callbackContext.error("No hay permisos para tomar ubicación. Por favor configure los permisos exigidos por la aplicación para determinar la ubicación del dispositivo");
		}
    }

	/**
	 * Changes no acceleration setting itself; it only restarts the app through restartApp and
	 * returns that result.
	 */
	public boolean enableHardwareAcceleration() {
		return this.restartApp();
	}

	/**
	 * Switches the web view to software layers on the UI thread, where views must be changed.
	 * Returns true as soon as the task is posted, before it runs.
	 */
	public boolean disableHardwareAcceleration() {
		final Diagnostic me = this;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				me.webView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
		return true;
	}

	/**
	 * With no active network it replies false at once on the calling thread. Otherwise the HTTP
	 * probe runs on Cordova's thread pool, since network I/O is not allowed on the main thread.
	 */
	private void isNetworkAvailable(final JSONArray args, final CallbackContext callbackContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		Log.d(LOG_TAG,"isNetworkAvailable method has been called: "+networkInfo);

		if (networkInfo != null) {
			this.cordova.getThreadPool().execute(() -> {
				try {
					URL url = new URL(args.getString(0));
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestMethod("GET"); 
					urlc.setUseCaches(false);
					// args[1] is in seconds and applies separately to connecting and to reading.
					// For example, 5 gives 5000 ms for each, so a slow server can take about 10 s
					// before the timeout reply.
					int timeout = args.getInt(1)*1000;
					urlc.setConnectTimeout(timeout);
					urlc.setReadTimeout(timeout);
					// Redirects are not followed, so a 301 or 302 from the probe URL counts as not
					// reachable and triggers the toast.
					urlc.setInstanceFollowRedirects(false);
					urlc.connect();
					int responseCode = urlc.getResponseCode();
					Log.d(LOG_TAG, "HTTP STATUS CODE: " + responseCode);
					Log.d(LOG_TAG, "HTTP response Message: " + urlc.getResponseMessage());
					urlc.disconnect();
					// Only an exact 200 counts as reachable. Any other status also shows the
					// maintenance toast, on the UI thread (this pool thread has no Looper).
					callbackContext.success(Boolean.toString(responseCode == HttpURLConnection.HTTP_OK));
					if(responseCode != HttpURLConnection.HTTP_OK){
						this.cordova.getActivity().runOnUiThread(() -> Toast.makeText(
						this.cordova.getActivity().getApplicationContext(), 
						"Sistema en mantenimiento. Intente mas tarde",Toast.LENGTH_LONG 
						).show()); 
					}
				} catch (java.net.SocketTimeoutException e) {
					e.printStackTrace();
					// A timeout is reported as no connection
					callbackContext.success(Boolean.toString(false));
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure is still reported as connected
					callbackContext.success(Boolean.toString(true));
				}
			});
		} else {
			callbackContext.success(Boolean.toString(false));
		}
	}

	/**
	 * Checks only the active network's state, without any request; a connecting network counts as
	 * connected.
	 */
	private boolean isDeviceConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	private boolean isDeviceRooted(){
		return RootUtil.isDeviceRooted();
	}
	
	/**
	 * Only the exact upper-case "LANDSCAPE" selects landscape; every other value, including
	 * "landscape", locks portrait.
	 */
	public void changeOrientationScreen(String orientation) {
		Log.d(LOG_TAG,"changeOrientationScreen method has been called: "+orientation);
		if(orientation.equals("LANDSCAPE")){
			this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Log.d(LOG_TAG,"Executed SCREEN_ORIENTATION_LANDSCAPE");
		}else{
			this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Log.d(LOG_TAG,"Executed SCREEN_ORIENTATION_PORTRAIT");
		}
	}
	
	/**
	 * Sizes come from StatFs on the data directory. blockSize is a long, so each product is
	 * computed in 64 bits: 1,000,000 free blocks of 4096 bytes gives 4,096,000,000 bytes, beyond
	 * int range. Callers must read the key exactly as spelled, avalibleStorage.
	 */
	private JSONObject getStorageInfo() {
		JSONObject storageInfo = new JSONObject();
        
		try {			
	        File path = Environment.getDataDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
			/* Append availableMemory data to jsonObj. */
			storageInfo.put("avalibleStorage", stat.getAvailableBlocks() * blockSize);
            /* Append totalMemory data to jsonObj. */
			storageInfo.put("totalStorage", stat.getBlockCount() * blockSize );
		} catch (JSONException e) {
	        e.printStackTrace();
	  	    Log.d(LOG_TAG, "Error en getStorageInfo");
		}
    
        return storageInfo;
	}

	private void switchToInternalStorageSettings() {
		Log.d(LOG_TAG, "Switch to Internal Storage Settings");
        Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        cordova.getActivity().startActivity(intent);
	}
	
	private long getCurrentDateTimeAsMs() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Schedules a PendingIntent for the activity class named in the Intent with an RTC alarm 100
	 * ms ahead, then ends the process with System.exit(0), so the alarm relaunches the app in a
	 * new process. Below Honeycomb nothing happens and false is returned.
	 */
	public boolean restartApp(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// Fixed request code. With FLAG_CANCEL_CURRENT, an earlier pending intent with the
    		// same code is replaced rather than reused.
    		int mPendingIntentId = 123456;
    		Intent mStartActivity = new Intent(this.cordova.getActivity().getApplicationContext(), RemoteSales.class);
    		// From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
    		// is used there; older releases get FLAG_CANCEL_CURRENT.
    		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
    		PendingIntent mPendingIntent = PendingIntent.getActivity(this.cordova.getActivity().getApplicationContext(), mPendingIntentId, mStartActivity, flags);
    		AlarmManager mgr = (AlarmManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    		System.exit(0);
    		return true;
    	} 
		return false;
	}

	/**
	 * Runs on the UI thread, where window flags must be changed. "N" sets FLAG_SECURE, which
	 * blocks screenshots and screen recording of the window; "Y" clears it; any other value leaves
	 * the window unchanged.
	 */
	public void disabledScreenshot(String estado){
		this.cordova.getActivity().runOnUiThread(() -> {
			if(estado.equals("N")){
				this.cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
			}else if(estado.equals("Y")){
				this.cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		});
	}

	/**
	 * Reads seven strings, location[0] to location[6], in the order Position expects. The date,
	 * battery level and device status are taken at insert time. With fewer than seven entries
	 * nothing is inserted and the caller gets an error.
	 */
	public void insertManualLocationPending(JSONArray location, CallbackContext callbackContext){
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance(
			this.cordova.getActivity().getApplicationContext()
		);
	
		try{
			// Arguments are positional, with array entries interleaved with derived values.
			// location[2] lands in the fourth slot after the date, and location[5] and location[6]
			// follow the fixed "manual" and "MLA_RP" strings, so reordering either side breaks the
			// mapping.
			Position position = new Position(
				location.getString(0),
				location.getString(1),
				ActiveGpsTwoUtils.getCurrentFormattedDate().trim(),
				location.getString(2),
				location.getString(3),
				location.getString(4),
				Float.toString(ActiveGpsTwoUtils.getBatteryLevel(this.cordova.getActivity().getApplicationContext())),
				"manual",
				"MLA_RP",
				location.getString(5),
				location.getString(6),
				ActiveGpsTwoUtils.getDeviceId(this.cordova.getActivity().getApplicationContext()),
				ActiveGpsTwoUtils.getGpsEnabledStatus(this.cordova.getActivity().getApplicationContext()),
				ActiveGpsTwoUtils.getNetworkLocationStatus(this.cordova.getActivity().getApplicationContext()),
				"",
				ActiveGpsTwoUtils.getAutoTimeStatus(this.cordova.getActivity().getApplicationContext()),
				ActiveGpsTwoUtils.getAutoTimeZoneStatus(this.cordova.getActivity().getApplicationContext()),
				ActiveGpsTwoUtils.getCurrentTimeZoneName()
			);
			// Success is sent only after insertPendingGps returns, on the same thread that called
			// execute.
			databaseHandler.insertPendingGps(position);
			callbackContext.success();
		} catch(JSONException e){
			e.printStackTrace();
			callbackContext.error("Error: " + e.getMessage());
		}
	}
}
