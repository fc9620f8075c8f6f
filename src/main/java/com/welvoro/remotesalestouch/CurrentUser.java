/*
 * Holds the signed-in user's session and tracking settings in memory: identity codes, GPS schedule
 * and position-variation values, geo-zone sync flags, remoteness alerts, two server hosts and a
 * token. Values come in through the single constructor or are copied wholesale from another
 * instance by update, and setters change single values before saveToDatabase hands the whole
 * object to DatabaseHandler. Many flags are kept as "Y"/"N" strings and exposed both raw and as
 * booleans. The two host getters check the stored URL and fall back to built-in defaults, while
 * getSavedHost gives the raw stored value.
 */
package com.welvoro.remotesalestouch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CurrentUser {
    /**
     * Fallback returned by getHost when the stored host is null or contains no URL match.
     */
    private final String DEFAULT_HOST = "http://www.host-one.example";
    /**
     * Fallback returned by getRsalesForceHost under the same rule as DEFAULT_HOST.
     */
    private final String DEFAULT_RSALES_FORCE_HOST = "http://api.host-two.example";


    private String _code;
    private String _companyCode;
    private String _onSession;
    private long _gpsFrequency;
    /**
     * Initial values such as "N" here, false and the 30 below are all replaced, because the only
     * constructor assigns every field.
     */
    private String _activeGps = "N";
    private boolean _activeNotifications = false;
    private String _password;
    private long _lastSessionUpate;
    private String _appVersion = "N";

    private long _activeGpsStartedAtMillis;
    private String _lastNetworkStatus = "N";
    private JSONObject _activeGpsFromTime;
    private JSONObject _activeGpsUntilTime;
    private JSONObject _activeGpsTransmitionDays;
    private String _activeGpsByPositionVariation;
    private double _activeGpsPositionVariationMeters;
    /**
     * The last recorded position values are only stored and read back here; this class never
     * compares them with _activeGpsPositionVariationMeters.
     */
    private double _lastLatitudePositionVariation;
    private double _lastLongitudePositionVariation;
    private double _lastAltitudePositionVariation;
    private double _lastAccuracyPositionVariation;
    private String _host;
    private String _activeGeoZones = "N";
    private long _lastGeoZonesSync;
    private String _rsalesForceHost;
    private String _pendingGeoZonesSync;
    private int _proximityDistance;
    private String _alertOfRemoteness = "N";
    private long _timeoutInSecondsAlertRemoteness= 30;
    private String _rsalesToken;

    /**
     * companyCode comes before userCode in the parameter list, yet they go to _companyCode and
     * _code. Every argument is stored as given with no checks, so a null flag string stays null.
     */
    public CurrentUser(String companyCode, String userCode, String onSession, long gpsFrequency, String activeGps, boolean activeNotifications, String password, long lastSessionUpate, String appVersion, long activeGpsStartedAtMillis, String lastNetworkStatus, JSONObject activeGpsFromTime, JSONObject activeGpsUntilTime, JSONObject activeGpsTransmitionDays, String activeGpsByPositionVariation, double activeGpsPositionVariationMeters, String host, double lastLatitudePositionVariation, double lastLongitudePositionVariation, double lastAltitudePositionVariation, double lastAccuracyPositionVariation, String activeGeoZones, long lastGeoZonesSync, String rsalesForceHost, String pendingGeoZonesSync, int proximityDistance, String alertOfRemoteness, long timeoutInSecondsAlertRemoteness, String rsalesToken)
    {
        this._code = userCode;
        this._companyCode = companyCode;
        this._onSession = onSession;
        this._gpsFrequency = gpsFrequency;
        this._activeGps = activeGps;
        this._activeNotifications = activeNotifications;
        this._password = password;
        this._lastSessionUpate = lastSessionUpate;
        this._appVersion = appVersion;
        this._activeGpsStartedAtMillis = activeGpsStartedAtMillis;
        this._lastNetworkStatus = lastNetworkStatus;
        this._activeGpsFromTime = activeGpsFromTime;
        this._activeGpsUntilTime = activeGpsUntilTime;
        this._activeGpsTransmitionDays = activeGpsTransmitionDays;
        this._activeGpsByPositionVariation=activeGpsByPositionVariation;
        this._activeGpsPositionVariationMeters = activeGpsPositionVariationMeters;
        this._host = host;
        this._lastLatitudePositionVariation = lastLatitudePositionVariation;
        this._lastLongitudePositionVariation = lastLongitudePositionVariation;
        this._lastAltitudePositionVariation = lastAltitudePositionVariation;
        this._lastAccuracyPositionVariation = lastAccuracyPositionVariation;
        this._activeGeoZones = activeGeoZones;
        this._lastGeoZonesSync = lastGeoZonesSync;
        this._rsalesForceHost = rsalesForceHost;
        this._pendingGeoZonesSync = pendingGeoZonesSync;
        this._proximityDistance = proximityDistance;
        this._alertOfRemoteness = alertOfRemoteness;
        this._timeoutInSecondsAlertRemoteness = timeoutInSecondsAlertRemoteness;
        this._rsalesToken = rsalesToken;
    }

    /**
     * Copies every field from currentUser through its getters. The hosts are read through getHost
     * and getRsalesForceHost, which swap in the defaults, so after update an invalid saved host
     * becomes the default URL rather than the raw value. JSON objects are shared by reference.
     */
    public void update(CurrentUser currentUser)
    {
        _code = currentUser.getCode();
        _companyCode = currentUser.getCompanyCode();
        _onSession = currentUser.getOnSession();
        _gpsFrequency = currentUser.getGpsFrequency();
        _activeGps = currentUser.isActiveGpsString();
        _activeNotifications = currentUser.isActiveNotifications();
        _password = currentUser.getPassword();
        _lastSessionUpate = currentUser.getLastSessionUpdate();
        _appVersion = currentUser.getAppVersion();
        _activeGpsStartedAtMillis = currentUser.getActiveGpsStartedAtMillis();
        _lastNetworkStatus = currentUser.getLastNetworkStatus();
        _activeGpsFromTime = currentUser.getActiveGpsFromTime();
        _activeGpsUntilTime = currentUser.getActiveGpsUntilTime();
        _activeGpsTransmitionDays = currentUser.getActiveGpsTransmitionDays();
        _activeGpsByPositionVariation = currentUser.getActiveGpsByPositionVariation();
        _activeGpsPositionVariationMeters = currentUser.getActiveGpsPositionVariationMeters();
        _host = currentUser.getHost();
        _lastLatitudePositionVariation = currentUser.getLastLatitudePositionVariation();
        _lastLongitudePositionVariation = currentUser.getLastLongitudePositionVariation();
        _lastAltitudePositionVariation = currentUser.getLastAltitudePositionVariation();
        _lastAccuracyPositionVariation = currentUser.getLastAccuracyPositionVariation();
        _activeGeoZones = currentUser.isActiveGeoZonesString();
        _lastGeoZonesSync = currentUser.getLastGeoZonesSync();
        _rsalesForceHost = currentUser.getRsalesForceHost();
        _pendingGeoZonesSync = currentUser.isPendingGeoZonesSyncString();
        _proximityDistance = currentUser.getProximityDistance();
        _alertOfRemoteness = currentUser.getAlertOfRemoteness();
        _timeoutInSecondsAlertRemoteness = currentUser.getTimeoutInSecondsAlertRemoteness();
        _rsalesToken = currentUser.getRsalesToken();
    }

    /**
     * Persists the current state by passing this object to databaseHandler.updateCurrentUser;
     * changes made by setters are kept only in memory until this is called.
     */
    public void saveToDatabase(DatabaseHandler databaseHandler)
    {
        databaseHandler.updateCurrentUser(this);
    }

    /**
     * Both "Y" and "Z" count as active; every other value, including "N", is inactive.
     */
    public boolean isActiveGps() {
        return _activeGps.equals("Y") || _activeGps.equals("Z");
    }

    public boolean isActiveNotifications() {
        return _activeNotifications;
    }

    public String isActiveGpsString() { return _activeGps; }
    /**
     * Renders the boolean as "Y"/"N" so it matches the other string flags, as used in toString.
     */
    public String isActiveNotificationsString() { return  _activeNotifications ? "Y" : "N" ; }

    public boolean isActiveGeoZones() { return _activeGeoZones.equals("Y") ; }

    public boolean isActiveAlertOfRemoteness() { return _alertOfRemoteness.equals("Y"); }

    public String isActiveGeoZonesString() { return _activeGeoZones; }

    public boolean isPendingGeoZonesSync() { return _pendingGeoZonesSync.equals("Y") ; }

    public String isPendingGeoZonesSyncString() { return _pendingGeoZonesSync; }

    /**
     * The company code followed by the user code, e.g. "C01" and "U7" give "C01U7"; equals
     * compares against this value.
     */
    public String getId() { return _companyCode + _code; }

    public String getCode() { return _code; }

    public String getCompanyCode() { return _companyCode; }

    public String getOnSession() { return _onSession; }

    public long getGpsFrequency() { return _gpsFrequency; }

    public long getActiveGpsStartedAtMillis() { return _activeGpsStartedAtMillis; }

    public String getPassword() { return _password; }

    /**
     * Returns a boxed Long, which update unboxes back into the primitive field.
     */
    public Long getLastSessionUpdate() { return _lastSessionUpate; }

    public String getAppVersion() { return _appVersion; }

    public String getLastNetworkStatus() { return _lastNetworkStatus; }

    public JSONObject getActiveGpsFromTime() { return _activeGpsFromTime; }

    public JSONObject getActiveGpsUntilTime() { return _activeGpsUntilTime; }

    public JSONObject getActiveGpsTransmitionDays() { return _activeGpsTransmitionDays; }

    public String getActiveGpsByPositionVariation() { return _activeGpsByPositionVariation; }
    public double getActiveGpsPositionVariationMeters() { return _activeGpsPositionVariationMeters; }

    public double getLastLatitudePositionVariation() { return _lastLatitudePositionVariation; }
    public double getLastLongitudePositionVariation() { return _lastLongitudePositionVariation; }
    public double getLastAltitudePositionVariation() { return _lastAltitudePositionVariation; }
    public double getLastAccuracyPositionVariation() { return _lastAccuracyPositionVariation; }

    public long getLastGeoZonesSync() { return _lastGeoZonesSync; }
    public String getLastGeoZonesSyncAsString() { return getFormatedDate(new Date(_lastGeoZonesSync)); }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter is shared between callers.
     * Output is always in the fixed GMT-05 offset, whatever the device time zone is, as
     * day/month/year with a 24-hour clock.
     */
    private String getFormatedDate(Date date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        return  simpleDateFormat.format(date);
    }
    public String getRsalesForceHost() {
        Pattern urlPattern = Pattern.compile(
                "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
        );

        String urlText =_rsalesForceHost == null ? "" : _rsalesForceHost;

        boolean isUrlValid = urlPattern.matcher(urlText).find();
        return isUrlValid ? urlText : DEFAULT_RSALES_FORCE_HOST ;
    }
    /**
     * Uses the same validation rule as getRsalesForceHost, applied to _host, with DEFAULT_HOST as
     * the fallback.
     */
    public String getHost() {
        Pattern urlPattern = Pattern.compile(
                "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
        );

        String urlText =_host == null ? "" : _host;

        boolean isUrlValid = urlPattern.matcher(urlText).find();
        return isUrlValid ? urlText : DEFAULT_HOST ;
    }

    /**
     * The raw stored host, with no validation or default; toString shows this value.
     */
    public String getSavedHost() { return _host; }

    public int getProximityDistance() { return _proximityDistance; }
    public String getAlertOfRemoteness() { return _alertOfRemoteness; }
    public long getTimeoutInSecondsAlertRemoteness() { return _timeoutInSecondsAlertRemoteness; }

    public String getRsalesToken() { return _rsalesToken; }

    public void setOnSession(String onSession) {
        _onSession = onSession;
    }

    public void setActiveGps(String activeGps) {
        _activeGps = activeGps;
    }

    public  void setGpsFrequency(long gpsFrequency){
        _gpsFrequency = gpsFrequency;
    }

    public void setActiveGpsStartedAtMillis(long activeGpsStartedAtMillis){ _activeGpsStartedAtMillis = activeGpsStartedAtMillis; }

    public void setLastSessionUpdate(long lastSessionUpdate) { _lastSessionUpate = lastSessionUpdate; }

    public void setLastNetworkStatus(String lastNetworkStatus) { _lastNetworkStatus = lastNetworkStatus; }

    public void setActiveGpsFromTime(JSONObject activeGpsFromTime) { _activeGpsFromTime = activeGpsFromTime; }

    public void setActiveGpsUntilTime(JSONObject activeGpsUntilTime) { _activeGpsUntilTime = activeGpsUntilTime; }

    public void setActiveGpsTransmitionDays(JSONObject activeGpsTransmitionDays) { _activeGpsTransmitionDays = activeGpsTransmitionDays; }

    public void setActiveGpsByPositionVariation(String activeGpsByPositionVariation){ _activeGpsByPositionVariation = activeGpsByPositionVariation; }

    public void setActiveGpsPositionVariationMeters(double activeGpsPositionVariationMeters){ _activeGpsPositionVariationMeters = activeGpsPositionVariationMeters; }

    public void setLastLatitudePositionVariation(double lastLatitudePositionVariation) { _lastLatitudePositionVariation = lastLatitudePositionVariation; }

    public void setLastLongitudePositionVariation(double lastLongitudePositionVariation) { _lastLongitudePositionVariation = lastLongitudePositionVariation; }

    public void setLastAltitudePositionVariation(double lastAltitudePositionVariation) { _lastAltitudePositionVariation = lastAltitudePositionVariation; }

    public void setLastAccuracyPositionVariation(double lastAccuracyPositionVariation) { _lastAccuracyPositionVariation = lastAccuracyPositionVariation; }

    public void setHost(String host) { _host = host; }

    public void setActiveGeoZones(String activeGeoZones) { _activeGeoZones = activeGeoZones; }

    public void setLastGeoZonesSync(long lastGeoZonesSync) { _lastGeoZonesSync = lastGeoZonesSync; }

    /**
     * Stores the value and also returns it, as Java assignment expressions do.
     */
    public String setPendingGeoZonesSyncString(String pendingGeoZonesSync) {return _pendingGeoZonesSync = pendingGeoZonesSync; }

    public void setProximityDistance(int proximityDistance) { _proximityDistance = proximityDistance; }

    public void setAlertOfRemoteness(String alertOfRemoteness) { _alertOfRemoteness = alertOfRemoteness; }

    public void setTimeoutInSecondsAlertRemoteness(long timeoutInSecondsAlertRemoteness) { _timeoutInSecondsAlertRemoteness = timeoutInSecondsAlertRemoteness; }

    public void setRsalesToken(String rsalesToken) { _rsalesToken = rsalesToken; }

    /**
     * True only when the combined company-and-user id and the GPS frequency both match. This
     * method takes a CurrentUser parameter, so it overloads Object.equals rather than overriding
     * it, and it is picked only when the argument's static type is CurrentUser.
     */
    public Boolean equals(CurrentUser currentUser){
        return (_companyCode + _code).equals(currentUser.getId())
                && currentUser.getGpsFrequency() == _gpsFrequency
                ? true
                : false;
    }

    public void setRsalesForceHost(String rsalesForceHost) {
        _rsalesForceHost = rsalesForceHost;
    }

    public String toString(){
        // The password is always printed as asterisks. Only a subset of the fields appears, and
        // the host shown is the raw saved one.
        return "-->companyCode: " + getCompanyCode() + " -->userCode: " + getCode() + " -->onSession: " + getOnSession() + " -->gpsFrequency: " + getGpsFrequency() + " -->activeGps: " + isActiveGpsString() + " -->activeNotifications: " + isActiveNotificationsString() + " -->password: **** -->lastSessionUpdate: " + getLastSessionUpdate() + " -->activeGpsStartedAtMillis: " + getActiveGpsStartedAtMillis() + " -->activeGpsFromTime:        " + getActiveGpsFromTime() + " -->activeGpsUntilTime:       " + getActiveGpsUntilTime() + " -->activeGpsTransmitionDays: " + getActiveGpsTransmitionDays() + " -->activeGpsByPositionVariation: " + getActiveGpsByPositionVariation() + " -->activeGpsPositionVariationMeters: " + getActiveGpsPositionVariationMeters() + " -->host:                             " + getSavedHost() + " -->activeGeoZones: " + isActiveGeoZonesString();
    }

    /**
     * Matches on user code and company code only, ignoring every setting. Any exception, such as a
     * null code or a null argument, is printed and the result is false.
     */
    public boolean areSameUser(CurrentUser currentUser)
    {
        try {
            return _code.equals(currentUser.getCode()) && _companyCode.equals(currentUser.getCompanyCode());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
}
