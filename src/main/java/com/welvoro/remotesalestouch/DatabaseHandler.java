/*
 * Keeps the app's local SQLite store. One shared helper, handed out by getInstance, builds or
 * upgrades the schema, then serves reads and writes through the handle held in sDb. The current
 * user and the device info are one-row tables: they are replaced by delete-then-insert and cached
 * in memory, with cached row counts where -1 means not yet counted. Pending GPS positions,
 * notifications, mails, client management history, geo zones with their alert days and
 * coordinates, pending geo events and geofences each get insert, read, update and delete methods.
 * Each read maps cursor columns by position onto a model constructor. Geo zone children link to
 * zones only through a geozone_id value, so zone deletes are followed by orphan cleanup.
 */
package com.welvoro.remotesalestouch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvoro.activeGps.Position;
import com.welvoro.geofences.RsalesGeofence;
import com.welvoro.geozones.GeoAlertDay;
import com.welvoro.geozones.GeoCoord;
import com.welvoro.geozones.GeoZone;
import com.welvoro.geozones.PendingGeoEvent;
import com.welvoro.mails.Mail;
import com.welvoro.managements.ClientManagementHistory;
import com.welvoro.notifications.RemoteSalesNotification;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the framework decides between onCreate and onUpgrade the first time
 * a database handle is requested. It calls onCreate when no file exists, and onUpgrade when the
 * stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and returned to every later caller, so all of them share the same
     * sDb handle, the cached current user, the cached device info and the cached row counts.
     */
    private static DatabaseHandler sInstance;

    private static final String LOG_TAG = "DBHandler";
    private static final String DATABASE_NAME = "RemoteSalesBackground";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as oldVersion
     * and this value as newVersion. A fresh install skips onUpgrade entirely and gets the full
     * schema from createTables.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * The handle used by almost every read and write below. getOpenDb fills it on first use, and
     * openDb also replaces it when it has been closed. Only the two count methods use
     * getReadableDatabase instead.
     */
    private SQLiteDatabase sDb;

	// Table names
    private final String currentUserTable = "CurrentUser";
    private final String pendingGpsTable  = "PendingGps";
    private final String notificationsTable  = "Notifications";
    private final String deviceInfoTable  = "DeviceInfo";
    private final String mailsTable  = "Mails";
    private final String CHMTable  = "ClientManagementHistory";
    private final String GeoZoneTable  = "GeoZones";
    private final String GeoCoordTable  = "GeoCoords";
    private final String GeoAlertDayTable  = "GeoAlertDays";
    private final String PendingGeoEventTable  = "PendingGeoEvents";
    private final String geofenceTable = "Geofence";

	// CurrentUser Table Columns Names
    private final String keyId = "id";
    private final String keyCode = "code";
    private final String keyCompanyCode = "companyCode";
    private final String keyOnSession = "onSession";
    private final String keyGpsFrequency = "gpsFrequency";
    private final String keyActiveGps = "activeGps";
    private final String keyActiveGeoZones = "activeGeoZones";
    private final String keyActiveNotifications = "activeNotifications";
    private final String keyPassword = "password";
    private final String keyLastSessionUpdate = "lastSessionUpdate";
    private final String keyAppVersion = "appVersion";
    private final String keyActiveGpsStartedAtMillis = "activeGpsStartedAtMillis";
    private final String keyLastNetworkStatus = "lastNetworkStatus";
    private final String keyActiveGpsFromTime = "activeGpsFromTime";
    private final String keyActiveGpsUntilTime = "activeGpsUntilTime";
    private final String keyActiveGpsTransmitionDays = "activeGpsTransmitionDays";
    private final String keyActiveGpsByPositionVariation = "activeGpsByPositionVariation";
    private final String keyActiveGpsPositionVariationMeters = "activeGpsPositionVariationMeters";
    private final String keyHost = "host";
    private final String keyLastLatitudePositionVariation = "lastLatitudePositionVariation";
    private final String keyLastLongitudePositionVariation = "lastLongitudePositionVariation";
    private final String keyLastAltitudePositionVariation = "lastAltitudePositionVariation";
    private final String keyLastAccuracyPositionVariation = "lastAccuracyPositionVariation";
    private final String keyLastGeoZonesSync = "lastGeoZonesSync";
    private final String keyRsalesForceHost = "rsalesForceHost";
    private final String keyPendingGeoZonesSync = "pendingGeoZonesSync";
    private final String keyProximityDistance = "proximityDistance";
    private final String keyAlertOfRemoteness = "alertOfRemoteness";
    private final String keyTimeoutInSecondsAlertRemoteness = "timeoutInSecondsAlertRemoteness";
    private final String keyRsalesToken = "rsalesToken";


	// PendingGps Table Columns Names
	private final String keyUserCode = "userCode";
	/**
	 * The PendingGps table reuses keyId and keyCompanyCode from the CurrentUser names above.
	 * Changing either string renames that column in both tables and breaks reads on files that
	 * already exist.
	 */
	private final String keyLatitude = "latitude";
	private final String keyLongitude = "longitude";
	private final String keyAccuracy = "accuracy";
	private final String keyBatteryLevel = "batteryLevel";
	private final String keyDate = "date";
	private final String keyType = "type";
	/**
	 * isEventRecentlySaved and deletePendingGpsByDateAndType compare this column with an event
	 * type string, the first one also with the same type followed by _ROOT.
	 */
	private final String line1Number = "line1Number";
	private final String simSerialNumber = "simSerialNumber";
	/**
	 * getAllPositionsToActiveGpsOne and getAllPositionsToActiveGpsTwo split pending positions on
	 * whether this column holds ACTIVE_GPS_TWO_POSITIONS.
	 */
	private final String networkOperator = "networkOperator";
	private final String deviceId = "deviceId";
	private final String gpsProviderStatus = "gpsProviderStatus";
	private final String networkProviderStatus = "networkProviderStatus";
    /**
     * The stored column name is trakingPath. Tables built by createTables and by
     * addTrakingPathToPendingGps both use this string, so it must stay as written to match
     * existing files.
     */
    private final String trackingPath = "trakingPath";
    private final String autoTimeStatus = "autoTimeStatus";
    private final String autoTimeZoneStatus = "autoTimeZoneStatus";
    private final String timeZoneName = "timeZoneName";


	// Notifications Table Columns Names
	private final String keyNotificationNotificationCode = "notificationCode";
	private final String keyNotificationCompanyCode = "companyCode";
	private final String keyNotificationUserCode = "userCode";
	private final String keyNotificationActionCode = "actionCode";
	private final String keyNotificationSeen = "seen";
	private final String keyNotificationContent = "content";
	private final String keyNotificationCreatedAt = "createdAt";
	private final String keyNotificationUpdatedAt = "updatedAt";
    private final String keyNotificationMessageId = "messageId";
    private final String keyNotificationHandShake = "handShake";
    private final String keyNotificationReceivedAtUTC = "receivedAtUTC";
    private final String keyNotificationHandShaked = "handShaked";


	// DeviceInfo Table Columns Names
	private final String keyDeviceInfoGCMId = "gcmId";
	private final String keyDeviceInfoUpdatedAt = "updatedAt";
    /**
     * Added to DeviceInfo by addLastTimeStatus during upgrades. getDeviceInfo reads it as the
     * third column and passes it to the DeviceInfo constructor.
     */
    private final String keylastTimeStatus = "lastSystemDate";

    // Mails Table Columns Names
    private final String keyMailId = "id";
    private final String keyMailTransactionCode  = "transaction_code";
    private final String keyMailType = "type";
    private final String keyMailSubject = "subject";
    private final String keyMailBody = "body";
    private final String keyMailDocType = "doc_type";
    private final String keyMailReceiver = "receiver";
    private final String keyMailAlternativeReceiver = "alternative_receiver";
    private final String keyMailRetry = "retry";
    private final String keyMailCurrentRetry = "current_retry";
    private final String keyMailCreatedAt = "created_at";
    private final String keyMailLastRetryAt = "last_retry_at";
    private final String keyMailTransmitedAt = "transmited_at";
    private final String keyMailUserCode = "user_code";
    private final String keyMailCompanyCode = "company_code";


    // Client Management History Table Columns Names
    private final String keyCMHId = "id";
    private final String keyCMHCompanyCode = "companyCode";
    private final String keyCMHUserCode = "userCode";
    private final String keyCMHClientCode = "clientCode";
    private final String keyCMHInitDate = "initDate";
    private final String keyCMHFinishDate = "finishDate";
    private final String keyCMHInitLatitude = "initLatitude";
    private final String keyCMHInitLongitude = "initLongitude";
    private final String keyCMHInitAccuracy = "initAccuracy";
    private final String keyCMHFinishLatitude = "finishLatitude";
    private final String keyCMHFinishLongitude = "finishLongitude";
    private final String keyCMHFinishAccuracy = "finishAccuracy";
    private final String keyCMHImei = "imei";
    private final String keyCMHAgendaCode = "agendaCode";
    private final String keyCMHEndReason = "endReason";
    private final String keyCMHTransactionsAmount = "transactionsAmount";
    private final String keyCMHAttempts = "attempts";
    private final String keyCMHErrorMessage = "errorMessage";
    private final String keyCMHAditionalInfo = "aditionalInfo";
    private final String keyCMHDisplacementTime = "displacementTime";
    private final String keyCMHBeforeManagementCode = "beforeManagementCode";
    private final String keyCMHManagementDayOrder = "managementDayOrder";

    // GeoZones Table Columns Names
    private final String keyGeoZoneId = "id";
    private final String keyGeoZoneDescription = "description";
    private final String keyGeoZoneAccuracyAllowed = "accuracy_allowed";
    private final String keyGeoZoneAlertId = "alert_id";
    private final String keyGeoZoneFromDate = "from_date";
    private final String keyGeoZoneUntilDate = "until_date";
    private final String keyGeoZoneNotifyMobile = "notify_mobile";
    private final String keyGeoZoneNotifyEntry = "notify_entry";
    private final String keyGeoZoneNotifyExit = "notify_exit";
    private final String keyGeoZoneNotifyGpsDisable = "notify_gps_disable";
    private final String keyGeoZoneNextPingAt = "next_ping_at";
    private final String keyGeoZoneIsWithin = "is_within";
    private final String keyGeoZoneCreatedAt = "created_at";
    private final String keyGeoZoneUpdatedAt = "updated_at";
    private final String keyGeoZoneHasBeenInitialized = "has_been_initialized";
    private final String keyGeoZoneIsGpsActive = "is_gps_active";
    private final String keyGeoZoneLastKnownDate = "last_known_date";
    /**
     * Holds the value written from getGeoZoneLastValidLatitude. The string is the column name
     * already present in created tables, so every query must keep using it unchanged.
     */
    private final String keyGeoZoneLastValidLatitude = "last_valid_date";
    private final String keyGeoZoneLastValidLongitude = "last_valid_longitude";
    private final String keyGeoZoneLastValidAccuracy = "last_valid_accuracy";
    private final String keyGeoZoneLastValidSpeed = "last_valid_speed";
    private final String keyGeoZoneLastValidTime = "last_valid_time";
    private final String keyGeoZoneLastValidProvider = "last_valid_provider";
    private final String keyGeoZoneLocationAccuracyAllowed = "location_accuracy_allowed";
    private final String keyGeoZoneMinSatellitesAmount = "min_satellites_amount";
    private final String keyGeoZoneMinPdop = "min_pdop";

    // GeoCoords Table Columns Names
    private final String keyGeoCoordId = "id";
    private final String keyGeoCoordLatitude = "latitude";
    private final String keyGeoCoordLongitude = "longitude";
    private final String keyGeoCoordGeoZoneId = "geozone_id";

    // GeoAlertDays Table Columns Names
    private final String keyGeoAlertDayId = "id";
    private final String keyGeoAlertDayDay = "day";
    private final String keyGeoAlertDayFromTime = "from_time";
    private final String keyGeoAlertDayUntilTime = "until_time";
    private final String keyGeoAlertGeoZoneId = "geozone_id";

    // PendingGeoEvents Table Columns Names
    private final String keyPendingGeoEventId = "id";
    private final String keyPendingGeoEventCompanyCode = "company_code";
    private final String keyPendingGeoEventUserCode = "user_code";
    private final String keyPendingGeoEventEventType = "event_type";
    private final String keyPendingGeoEventLocationType = "location_type";
    private final String keyPendingGeoEventLatitude = "latitude";
    private final String keyPendingGeoEventLongitude = "longitude";
    private final String keyPendingGeoEventAccuracy = "accuracy";
    private final String keyPendingGeoEventAltitude = "altitude";
    private final String keyPendingGeoEventAltitudeAccuracy = "altitude_accuracy";
    private final String keyPendingGeoEventHeading = "heading";
    private final String keyPendingGeoEventSpeed = "speed";
    private final String keyPendingGeoEventBattery = "battery";
    private final String keyPendingGeoEventGeneratedDate = "generated_date";
    private final String keyPendingGeoEventGeoAlertDayId = "geoalertday_id";
    private final String keyPendingGeoEventImei = "imei";
    private final String keyPendingGeoEventAppVersion = "app_version";
    private final String keyPendingGeoEventDistanceToZone = "distance_to_zone";
    private final String keyPendingGeoEventIsMockLocation = "is_mock_location";
    private final String keyPendingGeoEventTrackingData = "trackingData";

    // Geofence Table Columns Names
    private final String keyGeofenceCode = "code";
    private final String keyGeofenceLatitude = "latitude";
    private final String keyGeofenceLongitude = "longitude";
    private final String keyGeofenceState = "state";
    private final String keyGeofenceId = "geofenceId";
    private final String keyAlarmId = "alarmId";



    // Cached row counts (-1 = not yet counted)
    private int currentUserCount = -1;
    /**
     * Follows the same -1 convention as currentUserCount. getDeviceInfoCount counts once and keeps
     * the number, and deleteDeviceInfo sets it back to -1 so the next call recounts.
     */
    private int deviceInfoCount = -1;

    /**
     * Marker compared with the networkOperator column. Rows holding it are returned only by
     * getAllPositionsToActiveGpsTwo and are left out of getAllPositions and
     * getAllPositionsToActiveGpsOne.
     */
    public static final String ACTIVE_GPS_TWO_POSITIONS = "AGPS2";
    /**
     * Created with one permit, so at most one holder at a time. Acquiring and releasing are left
     * to the code that holds this handler.
     */
    public Semaphore recentlySavedEventLock = new Semaphore(1);

    /**
     * In-memory copy of the CurrentUser row. getCurrentUser fills it on the first read and
     * insertCurrentUser sets it; getCurrentUser(true) clears it. deleteCurrentUser leaves it as it
     * is, so reads after a delete keep returning the old object until one of those runs.
     */
    private CurrentUser currentUser;
    /**
     * In-memory copy of the DeviceInfo row. insertDeviceInfo sets it to null instead of storing
     * the new object, so the next getDeviceInfo reads the row back from the table.
     */
    private DeviceInfo deviceInfo;

    /**
     * Builds the helper on the first call and returns that same object afterwards. The ctx passed
     * on later calls is ignored, since construction happens only once.
     */
    public static DatabaseHandler getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(ctx);
        }
        return sInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain a handler. Passing the name and
     * version lets SQLiteOpenHelper compare the stored version with DATABASE_VERSION on first
     * open.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It builds the whole current schema at
     * once, so none of the upgrade helpers run for a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("***DATABASEHANDLER***", "Me ejecuto siempre que me crean");
        createTables(db);
    }

   /**
    * SQLiteOpenHelper runs this inside one transaction whenever the stored version is below
    * DATABASE_VERSION. If any statement throws, the whole upgrade rolls back and the file keeps
    * oldVersion, so the next open tries the same path again. Every step is an ALTER TABLE ADD
    * COLUMN or a CREATE TABLE, and SQLite rejects both when the column or table already exists. A
    * path must therefore run each step once, and only for pieces the old schema lacks. Branches
    * match exact (oldVersion, newVersion) pairs and never fall through: a pair with no branch runs
    * nothing. Files below version 10 go up to 14 through their own block, then on from 14. Raising
    * DATABASE_VERSION means adding the new step to every oldVersion block from 10 up.
    */
   @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // Example: stored version 5 with new version 16 first runs the (5, 14) branch, which adds
       // columns up to the auto time status step. It then runs the (14, 16) branch, which adds the
       // remoteness columns together with the Geofence table, then the token column. The return
       // keeps the exact-pair checks below from being reached for the original pair.
       if(oldVersion < 10 && newVersion > 14){
           onUpgrade(db, oldVersion, 14);
           onUpgrade(db, 14, newVersion);
           return;
       }
       // Version 1 files lack everything later steps add. Each target in this block therefore
       // repeats the chain from the password and last session columns onward, in the order the
       // versions brought them in.
       if(oldVersion == 1){

           if(newVersion == 2){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 2
           }else if(newVersion == 3){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 3
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
           }else if(newVersion == 4){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 4
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
           }else if(newVersion == 5){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 5
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
           }else if(newVersion == 6){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 6
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
           }else if(newVersion == 7){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 7
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
           }else if(newVersion == 8 || newVersion == 9){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 8
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);
           }else if(newVersion == 10){
               addPassAndLastSessionDateToCurrentUser(db);               //1 -> 10
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);

               // From target 10 the chain also creates the ClientManagementHistory table and the
               // four geo tables, then adds the four geo zone columns to CurrentUser.
               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 11){
               addPassAndLastSessionDateToCurrentUser(db);             //1 -> 11
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 12){                                  //1 -> 12
               addPassAndLastSessionDateToCurrentUser(db);
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               // Target 12 adds the tracking path column to PendingGps on top of the target 11
               // steps; targets 13 and 14 then each add one more step.
               addTrakingPathToPendingGps(db);

           }else if(newVersion == 13){                                 //1 -> 13
               addPassAndLastSessionDateToCurrentUser(db);
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

           }else if(newVersion == 14){                                 //1 -> 14
               addPassAndLastSessionDateToCurrentUser(db);
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

               addAutoTimeStatusToPendingGps(db);
           }
        }else if(oldVersion == 2){
           // Version 2 files already have the password and last session columns, so every chain in
           // this block starts with the Mails table and the notification handshake columns.
           if(newVersion == 3){
               createMailsTable(db);                                     //2 -> 3
               addHandShakeParamsToNotification(db);
           }else if(newVersion == 4){
               createMailsTable(db);                                     //2 -> 4
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
           }else if(newVersion == 5){
               createMailsTable(db);                                    //2 -> 5
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
           }else if(newVersion == 6){
               createMailsTable(db);                                    //2 -> 6
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
           }else if(newVersion == 7) {
               createMailsTable(db);                                    //2 -> 7
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
           }else if(newVersion == 8 || newVersion == 9){
               createMailsTable(db);                                    //2 -> 8
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);
           }else if(newVersion == 10){
               createMailsTable(db);                                    //2 -> 10
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               // As in the version 1 block, target 10 and above add the client management and geo
               // zone tables after the PendingGps provider status columns.
               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 11){
               createMailsTable(db);                                    //2 -> 11
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 12){                                  //2 -> 12
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);

           }else if(newVersion == 13){                                 //2 -> 13
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

           }else if(newVersion == 14){                                 //2 -> 14
               createMailsTable(db);
               addHandShakeParamsToNotification(db);
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

               addAutoTimeStatusToPendingGps(db);
           }
        }else if(oldVersion == 3){
           // Version 3 files already have Mails and the handshake columns, so chains here start
           // with accuracy and battery level on PendingGps followed by the app version column.
           if(newVersion == 4){                                     //3 -> 4
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
           }else if(newVersion == 5){                              //3 -> 5
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
           }else if(newVersion == 6){                              //3 -> 6
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
           }else if(newVersion == 7) {                             //3 -> 7
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
           }else if(newVersion == 8 || newVersion == 9){           //3 -> 8
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);
           }else if(newVersion == 10){                             //3 -> 10
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 11){                             //3 -> 11
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

           }else if(newVersion == 12){                             //3 -> 12
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);

           }else if(newVersion == 13){                             //3 -> 13
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

           }else if(newVersion == 14){                             //3 -> 14
               addAccuracyAndBatteryLevelToPendings(db);
               addAppVersionToCurrentUser(db);
               addActiveGpsStartedAtMillisToCurrentUser(db);
               addLastNetworkStatusToCurrentUser(db);
               addActiveGpsTransmitionControlParameters(db);
               addPositionVariationDataToCurrentUser(db);
               addProviderStatusToPendingGps(db);

               createClientManagementHistoryTable(db);

               createGeoZoneTables(db);
               addActiveGeoZonesColumnToCurrentUser(db);

               addTrakingPathToPendingGps(db);
               addLastTimeStatus(db);

               addAutoTimeStatusToPendingGps(db);
           }
        }else if(oldVersion == 4){
            // Version 4 files already hold accuracy, battery level and the app version, so chains
            // start with the active GPS start time and the last network status columns.
            if(newVersion == 5){                                    //4 -> 5
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
            }else if(newVersion == 6){                              //4 -> 6
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
            }else if(newVersion == 7) {                             //4 -> 7
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
            }else if(newVersion == 8 || newVersion == 9){           //4 -> 8
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);
            }else if(newVersion == 10){                             //4 -> 10
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 11){                             //4 -> 11
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 12){                             //4 -> 12
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);

            }else if(newVersion == 13){                             //4 -> 13
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

            }else if(newVersion == 14){                             //4 -> 14
                addActiveGpsStartedAtMillisToCurrentUser(db);
                addLastNetworkStatusToCurrentUser(db);
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

                addAutoTimeStatusToPendingGps(db);
            }
        }else if(oldVersion == 5){
            // Version 5 files already have the active GPS start time and network status, so chains
            // start with the transmission control columns and host.
            if(newVersion == 6){                                    //5 -> 6
                addActiveGpsTransmitionControlParameters(db);
            }else if(newVersion == 7) {                             //5 -> 7
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
            }else if(newVersion == 8 || newVersion == 9){           //5 -> 8
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);
            }else if(newVersion == 10){                             //5 -> 10
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 11){                             //5 -> 11
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 12){                             //5 -> 12
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);

            }else if(newVersion == 13){                             //5 -> 13
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

            }else if(newVersion == 14){                             //5 -> 14
                addActiveGpsTransmitionControlParameters(db);
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

                addAutoTimeStatusToPendingGps(db);
            }
        }else if(oldVersion == 6){
            // Version 6 files already have the transmission control columns, so chains start with
            // the four position variation columns on CurrentUser.
            if(newVersion == 7) {                                   //6 -> 7
                addPositionVariationDataToCurrentUser(db);
            }else if(newVersion == 8 || newVersion == 9){           //6 -> 8
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);
            }else if(newVersion == 10){                             //6 -> 10
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 11){                             //6 -> 11
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 12){                             //6 -> 12
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);

            }else if(newVersion == 13){                             //6 -> 13
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

            }else if(newVersion == 14){                             //6 -> 14
                addPositionVariationDataToCurrentUser(db);
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

                addAutoTimeStatusToPendingGps(db);

            }
        }else if(oldVersion == 7){
            // Version 7 files already have the position variation columns, so chains start with
            // the GPS and network provider status columns on PendingGps.
            if(newVersion == 8 || newVersion == 9) {                //7 -> 8
                addProviderStatusToPendingGps(db);
            }else if(newVersion == 10){                             //7 -> 10
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 11){                             //7 -> 11
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 12){                             //7 -> 12
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);

            }else if(newVersion == 13){                             //7 -> 13
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

            }else if(newVersion == 14){                             //7 -> 14
                addProviderStatusToPendingGps(db);

                createClientManagementHistoryTable(db);

                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

                addAutoTimeStatusToPendingGps(db);

            }
        }else if(oldVersion == 8 || oldVersion == 9){
            // Versions 8 and 9 share this block. A version 9 file keeps its existing
            // ClientManagementHistory table, while a version 8 file gets it created. From target
            // 11 on, the version 9 file receives the four newer history columns through ALTER
            // statements instead.
            if(newVersion == 10){                                   //8 -> 10
                if(oldVersion != 9) {
                    createClientManagementHistoryTable(db);
                }
                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 11){                             //8 -> 11
                if(oldVersion != 9) {
                    createClientManagementHistoryTable(db);
                }else{
                    addNewColumnsToClientManagementHistory(db);
                }
                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

            }else if(newVersion == 12){                             //8 -> 12
                if(oldVersion != 9) {
                    createClientManagementHistoryTable(db);
                }else{
                    addNewColumnsToClientManagementHistory(db);
                }
                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);

            }else if(newVersion == 13){                             //8 -> 13
                if(oldVersion != 9) {
                    createClientManagementHistoryTable(db);
                }else{
                    addNewColumnsToClientManagementHistory(db);
                }
                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

            }else if(newVersion == 14){                             //8 -> 14
                if(oldVersion != 9) {
                    createClientManagementHistoryTable(db);
                }else{
                    addNewColumnsToClientManagementHistory(db);
                }
                createGeoZoneTables(db);
                addActiveGeoZonesColumnToCurrentUser(db);

                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);

                addAutoTimeStatusToPendingGps(db);

            }
        }else if(oldVersion == 10){
            // From version 10 on, the blocks reach targets 15 and 16 directly. Each chain here
            // starts by adding the four newer columns to the history table that version 10 files
            // already have.
            if(newVersion == 11){
                addNewColumnsToClientManagementHistory(db);
            }else if(newVersion == 12){
                addNewColumnsToClientManagementHistory(db);
                addTrakingPathToPendingGps(db);
            }else if(newVersion == 13){
                addNewColumnsToClientManagementHistory(db);
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
            }else if(newVersion == 14){
                addNewColumnsToClientManagementHistory(db);
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);

            }else if(newVersion == 15){
                addNewColumnsToClientManagementHistory(db);
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                // addAlertOfRemotenessColumns also creates the Geofence table, so every path that
                // reaches 15 or 16 gets that table as part of this step.
                addAlertOfRemotenessColumns(db);

            }else if(newVersion == 16){
                addNewColumnsToClientManagementHistory(db);
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
                // The token column is the only step between 15 and 16, so it is the last call in
                // every chain that ends at 16.
                addRsalesTokenToCurrentUser(db);

            }
        }else if(oldVersion == 11){
            // Version 11 files already hold the newer history columns, so chains start with the
            // tracking path column on PendingGps.
            if(newVersion == 12){
                addTrakingPathToPendingGps(db);
            }else if(newVersion == 13){
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
            }else if(newVersion == 14){
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);

            }else if(newVersion == 15){
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);

            }else if(newVersion == 16){
                addTrakingPathToPendingGps(db);
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
                addRsalesTokenToCurrentUser(db);

            }
        }else if(oldVersion == 12){
            // Version 12 files already hold the tracking path, so chains start with the last time
            // status column on DeviceInfo.
            if(newVersion == 13){
                addLastTimeStatus(db);
            }else if(newVersion == 14){
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
            }else if(newVersion == 15){
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
            }else if(newVersion == 16){
                addLastTimeStatus(db);
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
                addRsalesTokenToCurrentUser(db);
            }
        }else if(oldVersion == 13){
            // Version 13 files already hold the last time status, so chains start with the three
            // auto time columns on PendingGps.
            if(newVersion == 14){
                addAutoTimeStatusToPendingGps(db);
            }else if(newVersion == 15){
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
            }else if(newVersion == 16){
                addAutoTimeStatusToPendingGps(db);
                addAlertOfRemotenessColumns(db);
                addRsalesTokenToCurrentUser(db);
            }
        }else if(oldVersion == 14){
            // Version 14 is also where the recursive call at the top resumes for files that
            // started below 10.
            if(newVersion == 15){
                addAlertOfRemotenessColumns(db);
            }else if(newVersion == 16){
                addAlertOfRemotenessColumns(db);
                addRsalesTokenToCurrentUser(db);
            }
        }else if(oldVersion == 15){
            // Only the token column separates 15 from 16.
            if(newVersion == 16){
                addRsalesTokenToCurrentUser(db);
            }
        }
    }

    /**
     * Opens a new writable handle when none exists or the current one has been closed. getOpenDb
     * checks only for null, so a caller that may have closed the database should call this before
     * other methods.
     */
    public void openDb(){
        if(sDb == null){
            sDb = this.getWritableDatabase();
        }else if (!sDb.isOpen()) {
            sDb = this.getWritableDatabase();
        }
    }

    /**
     * Returns the shared handle, opening it on first use. A handle that was closed is returned as
     * it is, without reopening.
     */
    private SQLiteDatabase getOpenDb() {
        if (sDb == null) {
            sDb = this.getWritableDatabase();
        }
        return sDb;
    }

    /**
     * Builds every table with all the columns of the current version in one pass. Any column added
     * through a new upgrade step must also be listed here. Otherwise fresh installs and upgraded
     * files end up with different schemas, and the positional reads below stop matching on one of
     * them.
     */
    private void createTables(SQLiteDatabase db) {

        // LONG is not a SQLite type name. By SQLite's affinity rules it gives the column NUMERIC
        // affinity, so millisecond values stored here stay integers. Every column is nullable, so
        // rows written by insertCurrentUser may hold NULL wherever a getter returned null.
        String CREATE_CURRENT_USER_TABLE = "CREATE TABLE " + currentUserTable + "(" +
                keyId + " INTEGER PRIMARY KEY," +
                keyCode + " TEXT," +
                keyCompanyCode + " TEXT, " +
                keyOnSession + " TEXT, " +
                keyGpsFrequency + " LONG," +
                keyActiveGps + " TEXT," +
                keyActiveNotifications + " TEXT," +
                keyPassword + " TEXT," +
                keyLastSessionUpdate + " LONG," +
                keyAppVersion + " TEXT," +
                keyActiveGpsStartedAtMillis + " LONG," +
                keyLastNetworkStatus + " TEXT," +
                keyActiveGpsFromTime + " TEXT," +
                keyActiveGpsUntilTime + " TEXT," +
                keyActiveGpsTransmitionDays + " TEXT," +
                keyActiveGpsByPositionVariation + " TEXT," +
                keyActiveGpsPositionVariationMeters + " REAL," +
                keyLastLatitudePositionVariation + " REAL," +
                keyLastLongitudePositionVariation + " REAL," +
                keyLastAltitudePositionVariation + " REAL," +
                keyLastAccuracyPositionVariation + " REAL," +
                keyHost + " TEXT, " +
                keyActiveGeoZones + " TEXT, " +
                keyLastGeoZonesSync + " LONG, " +
                keyRsalesForceHost + " TEXT, " +
                keyPendingGeoZonesSync + " TEXT, " +
                keyProximityDistance + " INTEGER, " +
                keyAlertOfRemoteness + " TEXT, " +
                keyTimeoutInSecondsAlertRemoteness + " REAL, " +
                keyRsalesToken + " TEXT" +
                ")";

        db.execSQL(CREATE_CURRENT_USER_TABLE);

        // Every PendingGps column besides id is declared TEXT, including latitude, longitude,
        // accuracy, battery level and date. TEXT affinity stores numeric values as their text
        // form, and getAllPositions reads them all back with getString.
        String CREATE_PENDING_GPS_TABLE = "CREATE TABLE " + pendingGpsTable + "(" +
                keyId + " INTEGER PRIMARY KEY," +
                keyUserCode + " TEXT," +
                keyCompanyCode + " TEXT," +
                keyLatitude + " TEXT," +
                keyLongitude + " TEXT," +
                keyAccuracy + " TEXT," +
                keyBatteryLevel + " TEXT," +
                keyDate + " TEXT," +
                keyType + " TEXT," +
                line1Number + " TEXT," +
                simSerialNumber + " TEXT," +
                networkOperator + " TEXT," +
                deviceId + " TEXT," +
                gpsProviderStatus + " TEXT," +
                networkProviderStatus + " TEXT," +
                autoTimeStatus + " TEXT," +
                autoTimeZoneStatus + " TEXT," +
                timeZoneName + " TEXT," +
                trackingPath + " TEXT" +
                ")";

        db.execSQL(CREATE_PENDING_GPS_TABLE);

        // notificationCode is the primary key. insertNotification and updateNotification fill it
        // with the createdAt millis as text, so two notifications with the same createdAt cannot
        // both be stored.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + notificationsTable +
                "(" + keyNotificationNotificationCode + " TEXT PRIMARY KEY, " + keyNotificationCompanyCode + " TEXT," + keyNotificationUserCode + " TEXT, "
                + keyNotificationActionCode + " INTEGER, " + keyNotificationSeen + " TEXT, " + keyNotificationContent + " TEXT, " + keyNotificationCreatedAt + " LONG, "
                + keyNotificationUpdatedAt + " LONG, "+keyNotificationMessageId + " TEXT, "+keyNotificationHandShake + " TEXT, "+keyNotificationReceivedAtUTC + " LONG, "
                + keyNotificationHandShaked + " TEXT)";

        db.execSQL(CREATE_NOTIFICATIONS_TABLE);

        // gcmId is the primary key, and updateDeviceInfo empties the table before each insert.
        // Written through this class, the table therefore holds at most one row.
        String CREATE_DEVICE_INFO_TABLE = "CREATE TABLE " + deviceInfoTable +
                "(" + keyDeviceInfoGCMId + " TEXT PRIMARY KEY, " + keyDeviceInfoUpdatedAt + " LONG, "+ keylastTimeStatus + " TEXT)";

        db.execSQL(CREATE_DEVICE_INFO_TABLE);

        // The same helpers serve onUpgrade, so a new install and an upgraded file get identical
        // CREATE statements for these tables.
        createMailsTable(db);

        createClientManagementHistoryTable(db);

        createGeoZoneTables(db);

        // Upgraded files get this table through addAlertOfRemotenessColumns instead. Both paths
        // use the same statement.
        createGeofenceTable(db);
    }

    /**
     * AUTOINCREMENT makes SQLite hand out ids that are not reused after deletes. insertMail leaves
     * the id out so SQLite assigns it, and updateMail and deleteMail then find rows by that id.
     */
    private void createMailsTable(SQLiteDatabase db) {
        String CREATE_MAILS_TABLE = "CREATE TABLE " + mailsTable + "(" + keyMailId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                keyMailTransactionCode + " TEXT, " + keyMailType + " TEXT, " + keyMailSubject + " TEXT, " +
                keyMailBody + " TEXT, " + keyMailDocType + " TEXT, " + keyMailReceiver + " TEXT, " +
                keyMailAlternativeReceiver + " TEXT, " + keyMailRetry + " INTEGER, " + keyMailCurrentRetry + " INTEGER, "
                + keyMailCreatedAt + " LONG, " + keyMailLastRetryAt + " LONG, " + keyMailTransmitedAt + " LONG, " + keyMailUserCode + " TEXT, "
                + keyMailCompanyCode + " TEXT" + ")";
        db.execSQL(CREATE_MAILS_TABLE);
    }

    /**
     * Ids come from AUTOINCREMENT. updateCmh and deleteCmh match on id, while getCmhByInitDate,
     * existsCmhByInitDate and deleteCmhByInitDate match on initDate.
     */
    private void createClientManagementHistoryTable(SQLiteDatabase db) {
        String CREATE_CLIENT_MANAGEMENT_HISTORY_TABLE = "CREATE TABLE " + CHMTable + "(" + keyCMHId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                keyCMHCompanyCode + " TEXT, " + keyCMHUserCode + " TEXT, " + keyCMHClientCode + " TEXT, " +
                keyCMHInitDate + " LONG, " + keyCMHFinishDate + " LONG, " + keyCMHInitLatitude + " TEXT, " + keyCMHInitLongitude + " TEXT, "+
                keyCMHInitAccuracy + " TEXT, " + keyCMHFinishLatitude + " TEXT, " + keyCMHFinishLongitude + " TEXT, " + keyCMHFinishAccuracy + " LONG, " +
                keyCMHImei + " LONG, " + keyCMHAgendaCode + " TEXT, " + keyCMHEndReason + " TEXT, " + keyCMHTransactionsAmount + " INTEGER, " +
                keyCMHAttempts + " INTEGER, " + keyCMHErrorMessage + " TEXT, " + keyCMHAditionalInfo + " TEXT, " + keyCMHDisplacementTime + " LONG, " +
                keyCMHBeforeManagementCode + " TEXT, " + keyCMHManagementDayOrder + " INTEGER" + ")";
        db.execSQL(CREATE_CLIENT_MANAGEMENT_HISTORY_TABLE);
    }

    /**
     * Creates four tables in one call. Zones, coordinates and alert days are keyed by ids supplied
     * by callers, and pending geo events by AUTOINCREMENT ids. Coordinates and alert days point at
     * zones through geozone_id without a foreign key, so removing them is left to the orphan
     * deletes and the by-zone deletes.
     */
    private void createGeoZoneTables(SQLiteDatabase db){
        String CREATE_GEOZONES_TABLE = "CREATE TABLE " + GeoZoneTable + "(" + keyGeoZoneId + " INTEGER PRIMARY KEY, " +
                keyGeoZoneDescription + " TEXT, " + keyGeoZoneAccuracyAllowed + " REAL, " + keyGeoZoneAlertId + " INTEGER, " +
                keyGeoZoneFromDate + " LONG, " + keyGeoZoneUntilDate + " LONG, " + keyGeoZoneNotifyMobile + " INTEGER, " +
                keyGeoZoneNotifyEntry + " INTEGER, " + keyGeoZoneNotifyExit + " INTEGER, " + keyGeoZoneNotifyGpsDisable + " INTEGER, " +
                keyGeoZoneNextPingAt + " LONG,    "+ keyGeoZoneIsWithin + " INTEGER," + keyGeoZoneCreatedAt + " LONG, " + keyGeoZoneUpdatedAt + " LONG, " +
                keyGeoZoneHasBeenInitialized + " INTEGER, " + keyGeoZoneIsGpsActive + " INTEGER, " + keyGeoZoneLastKnownDate + " LONG, " +
                keyGeoZoneLastValidLatitude + " REAL, " + keyGeoZoneLastValidLongitude + " REAL, " + keyGeoZoneLastValidAccuracy + " REAL, " +
                keyGeoZoneLastValidSpeed + " REAL, " +  keyGeoZoneLastValidTime + " LONG, " +  keyGeoZoneLastValidProvider + " TEXT, " +
                keyGeoZoneLocationAccuracyAllowed +  " REAL, " + keyGeoZoneMinSatellitesAmount +  " INTEGER, " + keyGeoZoneMinPdop + " REAL)";

        db.execSQL(CREATE_GEOZONES_TABLE);

        String CREATE_GEOCOORDS_TABLE = "CREATE TABLE " + GeoCoordTable + "(" + keyGeoCoordId + " INTEGER PRIMARY KEY, " +
                keyGeoCoordLatitude + " REAL, " + keyGeoCoordLongitude + " REAL, " + keyGeoCoordGeoZoneId + " INTEGER)";

        db.execSQL(CREATE_GEOCOORDS_TABLE);

        String CREATE_GEOALERTDAYS_TABLE = "CREATE TABLE " + GeoAlertDayTable + "(" + keyGeoAlertDayId + " INTEGER PRIMARY KEY, " +
                keyGeoAlertDayDay + " INTEGER, " + keyGeoAlertDayFromTime + " LONG, " + keyGeoAlertDayUntilTime + " LONG, " + keyGeoAlertGeoZoneId + " INTEGER)";

        db.execSQL(CREATE_GEOALERTDAYS_TABLE);

        String CREATE_PENDING_GEOEVENTS_TABLE = "CREATE TABLE " + PendingGeoEventTable + "(" + keyPendingGeoEventId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                keyPendingGeoEventCompanyCode + " TEXT, " + keyPendingGeoEventUserCode + " TEXT, " + keyPendingGeoEventEventType + " INTEGER, " +
                keyPendingGeoEventLocationType + " INTEGER, " + keyPendingGeoEventLatitude + " REAL, " + keyPendingGeoEventLongitude + " REAL, " +
                keyPendingGeoEventAccuracy + " INTEGER, " + keyPendingGeoEventAltitude + " REAL, " + keyPendingGeoEventAltitudeAccuracy + " INTEGER, " +
                keyPendingGeoEventHeading + " REAL, " + keyPendingGeoEventSpeed + " REAL, " + keyPendingGeoEventBattery + " REAL, " +
                keyPendingGeoEventGeneratedDate + " LONG, " + keyPendingGeoEventGeoAlertDayId + " INTEGER, " + keyPendingGeoEventImei + " TEXT, " +
                keyPendingGeoEventAppVersion + " TEXT, " + keyPendingGeoEventDistanceToZone + " REAL,"+ keyPendingGeoEventIsMockLocation +" INTEGER," + keyPendingGeoEventTrackingData + " TEXT)";

        db.execSQL(CREATE_PENDING_GEOEVENTS_TABLE);
    }

    /**
     * code is the text primary key. getGeofenceByCode, updateGeofence and deleteGeofence all
     * address a row by it.
     */
    private void createGeofenceTable(SQLiteDatabase db){
        String CREATE_GEOFENCE_TABLE = "CREATE TABLE " + geofenceTable + "(" + keyGeofenceCode + " TEXT PRIMARY KEY, " +
                                        keyGeofenceLatitude + " REAL, " + keyGeofenceLongitude + " REAL, " + keyGeofenceState + " TEXT, " +
                                        keyGeofenceId + " INTEGER, " + keyAlarmId + " INTEGER)";
        db.execSQL(CREATE_GEOFENCE_TABLE);
    }

    /**
     * Existing rows get NULL in the four new columns. getCurrentUser reads them with getDouble,
     * which yields 0.0 for NULL.
     */
    private void addPositionVariationDataToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_LAST_LATITUDE_VARIATION = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastLatitudePositionVariation + " REAL";

        String ALTER_TABLE_ADD_COLUMN_LAST_LONGITUDE_VARIATION = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastLongitudePositionVariation + " REAL";

        String ALTER_TABLE_ADD_COLUMN_LAST_ALTITUDE_VARIATION = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastAltitudePositionVariation + " REAL";

        String ALTER_TABLE_ADD_COLUMN_LAST_ACCURACY_VARIATION = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastAccuracyPositionVariation + " REAL";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_LATITUDE_VARIATION);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_LONGITUDE_VARIATION);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_ALTITUDE_VARIATION);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_ACCURACY_VARIATION);
    }

    /**
     * Existing rows get NULL password and last session values. getCurrentUser reads the last
     * session with getLong, which gives 0 for NULL.
     */
    private void addPassAndLastSessionDateToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_PASS = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyPassword + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_LAST_SESSION_DATE= "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastSessionUpdate + " LONG";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_PASS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_SESSION_DATE);
    }

    /**
     * Rows stored before this step keep NULL in both columns. getAllPositions and
     * getAllPositionsToActiveGps turn those into -1 and 0 when building Position objects.
     */
    private void addAccuracyAndBatteryLevelToPendings(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_ACCURACY = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + keyAccuracy + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_BATTERY_LEVEL = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + keyBatteryLevel + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_ACCURACY);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_BATTERY_LEVEL);
    }

    private void addAppVersionToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyAppVersion + " TEXT";
        db.execSQL(ALTER_TABLE_ADD_COLUMN);
    }

    /**
     * Existing rows get NULL here. getCurrentUser reads the column with getLong, which gives 0.
     */
    private void addActiveGpsStartedAtMillisToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsStartedAtMillis + " LONG";
        db.execSQL(ALTER_TABLE_ADD_COLUMN);
    }

    private void addLastNetworkStatusToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastNetworkStatus + " LONG";
        db.execSQL(ALTER_TABLE_ADD_COLUMN);
    }

    /**
     * getNotificationByActionCode and getNotificationsByActionCodes read these four columns.
     * insertNotification and updateNotification do not write them, so rows written through those
     * two methods keep them NULL.
     */
    private void addHandShakeParamsToNotification(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_MESSAGE_ID = "ALTER TABLE " + notificationsTable
                + " ADD COLUMN " + keyNotificationMessageId + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_HANDSHAKE = "ALTER TABLE " + notificationsTable
                + " ADD COLUMN " + keyNotificationHandShake + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_RECEIVED_AT_UTC = "ALTER TABLE " + notificationsTable
                + " ADD COLUMN " + keyNotificationReceivedAtUTC + " LONG";

        String ALTER_TABLE_ADD_COLUMN_HANDSHAKED = "ALTER TABLE " + notificationsTable
                + " ADD COLUMN " + keyNotificationHandShaked + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_MESSAGE_ID);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_HANDSHAKE);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_RECEIVED_AT_UTC);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_HANDSHAKED);
    }

    /**
     * Adds the GPS and network provider status columns in one step. Both are TEXT, like the rest
     * of the PendingGps columns.
     */
    private void addProviderStatusToPendingGps(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_GPS_PROVIDER_STATUS = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + gpsProviderStatus + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_NETWORK_PROVIDER_STATUS = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + networkProviderStatus + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_GPS_PROVIDER_STATUS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_NETWORK_PROVIDER_STATUS);
    }

    /**
     * Adds the three auto time columns together. insertPendingGps writes all three and the
     * position reads return them as the last three columns.
     */
    private void addAutoTimeStatusToPendingGps(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_AUTO_TIME_STATUS = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + autoTimeStatus + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_AUTO_ZONE_STATUS = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + autoTimeZoneStatus + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_TIME_ZONE_NAME = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + timeZoneName + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_AUTO_TIME_STATUS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_AUTO_ZONE_STATUS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_TIME_ZONE_NAME);
    }

    /**
     * Adds the single column named by trackingPath, whose stored name is trakingPath.
     */
    private void addTrakingPathToPendingGps(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_TRACKINPATH = "ALTER TABLE " + pendingGpsTable
                + " ADD COLUMN " + trackingPath + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_TRACKINPATH);
    }

    /**
     * Alters DeviceInfo, not CurrentUser. Existing rows get NULL, which getDeviceInfo passes on as
     * the third constructor argument.
     */
    private void addLastTimeStatus(SQLiteDatabase db){
        String ALTER_TABLE_ADD_COLUMN_LAST_TIME_STATUS = "ALTER TABLE " + deviceInfoTable
                + " ADD COLUMN " + keylastTimeStatus + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_TIME_STATUS);
    }

    /**
     * Besides the five active GPS schedule columns this step also adds host. The from time, until
     * time and transmission days columns hold JSON text that getCurrentUser parses.
     */
    private void addActiveGpsTransmitionControlParameters(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_FROM_TIME = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsFromTime + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_UNTIL_TIME = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsUntilTime + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_TRANSMITION_DAYS = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsTransmitionDays + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_BY_POSITION_VARIATION = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsByPositionVariation + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_POSITION_VARIATION_METERS = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGpsPositionVariationMeters + " REAL";

        String ALTER_TABLE_ADD_COLUMN_HOST = "ALTER TABLE " + currentUserTable + " ADD COLUMN " + keyHost + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_FROM_TIME);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_UNTIL_TIME);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_TRANSMITION_DAYS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_BY_POSITION_VARIATION);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_POSITION_VARIATION_METERS);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_HOST);
    }

    /**
     * Adds the active geo zones flag, the last sync millis, the force host and the pending sync
     * flag to CurrentUser in that order.
     */
    private void addActiveGeoZonesColumnToCurrentUser(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_ACTIVE_GEOZONES = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyActiveGeoZones + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_LAST_GEOZONES_SYNC = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyLastGeoZonesSync + " LONG";

        String ALTER_TABLE_ADD_COLUMN_ACTIVE_GEOZONES_FORCE_HOST = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyRsalesForceHost + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_PENDING_GEOZONES_SYNC = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyPendingGeoZonesSync + " TEXT";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_ACTIVE_GEOZONES);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_LAST_GEOZONES_SYNC);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_ACTIVE_GEOZONES_FORCE_HOST);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_PENDING_GEOZONES_SYNC);
    }

    /**
     * Adds the additional info, displacement time, before management code and day order columns,
     * which the history reads expect at positions 18 to 21.
     */
    private void addNewColumnsToClientManagementHistory(SQLiteDatabase db) {
        String ALTER_TABLE_ADD_COLUMN_AN_INFO = "ALTER TABLE " + CHMTable
                + " ADD COLUMN " + keyCMHAditionalInfo + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_DISPLACEMENT_TIME = "ALTER TABLE " + CHMTable
                + " ADD COLUMN " + keyCMHDisplacementTime + " LONG";

        String ALTER_TABLE_ADD_COLUMN_BEFORE_MANAGEMENT_CODE = "ALTER TABLE " + CHMTable
                + " ADD COLUMN " + keyCMHBeforeManagementCode + " TEXT";

        String ALTER_TABLE_ADD_COLUMN_DAY_ORDER = "ALTER TABLE " + CHMTable
                + " ADD COLUMN " + keyCMHManagementDayOrder + " INTEGER";

        db.execSQL(ALTER_TABLE_ADD_COLUMN_AN_INFO);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_DISPLACEMENT_TIME);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_BEFORE_MANAGEMENT_CODE);
        db.execSQL(ALTER_TABLE_ADD_COLUMN_DAY_ORDER);
    }

    /**
     * Adds three CurrentUser columns, then creates the Geofence table in the same step. Any
     * upgrade that runs this step therefore also receives the table.
     */
    private void addAlertOfRemotenessColumns(SQLiteDatabase db) {
        String ALTER_TABLE_PROXIMITY_DISTANCE = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyProximityDistance + " INTEGER";

        db.execSQL(ALTER_TABLE_PROXIMITY_DISTANCE);

        String ALTER_TABLE_ALERT_OF_REMOTENESS = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyAlertOfRemoteness + " TEXT";

        db.execSQL(ALTER_TABLE_ALERT_OF_REMOTENESS);

        String ALTER_TABLE_TIMEOUT_IN_SECONDS = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyTimeoutInSecondsAlertRemoteness + " REAL";

        db.execSQL(ALTER_TABLE_TIMEOUT_IN_SECONDS);

        createGeofenceTable(db);
    }

    /**
     * Adds the token column read by getCurrentUser as its last selected column.
     */
    private void addRsalesTokenToCurrentUser(SQLiteDatabase db){
        String ALTER_TABLE_RSALES_TOKEN = "ALTER TABLE " + currentUserTable
                + " ADD COLUMN " + keyRsalesToken + " TEXT";

        db.execSQL(ALTER_TABLE_RSALES_TOKEN);
    }

    /**
     * Counts rows only while the cache holds -1 and then keeps the result. insertCurrentUser sets
     * the cache to 1 and deleteCurrentUser sets it back to -1. If the cursor comes back null or
     * closed, nothing is stored and -1 is returned.
     */
    public int getCurrentUserCount(){
        if(currentUserCount == -1) {
            String countQuery = "SELECT * FROM " + currentUserTable;
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor != null && !cursor.isClosed()) {
                currentUserCount = cursor.getCount();
                cursor.close();
            }
        }
        return currentUserCount;
    }

    /**
     * Returns false when no row matches. A found row yields true when its joined text equals
     * getId(), which the WHERE clause has already required.
     */
    public Boolean isCurrentUser(CurrentUser currentUser){
        Boolean result = false;
        SQLiteDatabase db = getOpenDb();

        // getId joins company code and code, so the stored row is matched on the same join.
        Cursor cursor = db.query(currentUserTable, new String[] { keyCompanyCode + " || " + keyCode, }, keyCompanyCode + " || " + keyCode + "=?",
                new String[] { String.valueOf(currentUser.getId()) }, null, null, null, null);

        if (cursor.moveToFirst()) {
            result = currentUser.getId().equals(cursor.getString(0));
            cursor.close();
            return result;
        }else{
            cursor.close();
            return result;
        }
    }

    /**
     * Passing true drops the cached object, so the call below reads the CurrentUser table again.
     * Passing false behaves exactly like getCurrentUser().
     */
    public CurrentUser getCurrentUser(boolean resetCurrentUser){
        if(resetCurrentUser)
            currentUser = null;

        return getCurrentUser();
    }

    /**
     * Reads the first CurrentUser row only when nothing is cached, and returns null when the table
     * is empty. Later calls return the cached object without touching the database. Indexes follow
     * the SELECT list, not the table order: 0 is code and 1 is company code, and the constructor
     * receives company code first.
     */
    public CurrentUser getCurrentUser(){
        if (currentUser == null) {
            SQLiteDatabase db = getOpenDb();

            String selectQuery = "SELECT " +
                    keyCode + ", " +keyCompanyCode + ", " + keyOnSession + ", " + keyGpsFrequency + ", " + keyActiveGps + ", " + keyActiveNotifications + ", " + keyPassword + ", " + keyLastSessionUpdate + ", " + keyAppVersion + ", " + keyActiveGpsStartedAtMillis + ", "+
                    keyLastNetworkStatus + ", " + keyActiveGpsFromTime + ", " + keyActiveGpsUntilTime + ", " + keyActiveGpsTransmitionDays + ", " + keyActiveGpsByPositionVariation + ", " +
                    keyActiveGpsPositionVariationMeters + ", " + keyHost + ", " + keyLastLatitudePositionVariation + ", " + keyLastLongitudePositionVariation + ", " + keyLastAltitudePositionVariation + ", " +
                    keyLastAccuracyPositionVariation + ", " + keyActiveGeoZones + ", " + keyLastGeoZonesSync + ", " + keyRsalesForceHost + ", " + keyPendingGeoZonesSync + ", " +
                    keyProximityDistance + ", " + keyAlertOfRemoteness + ", " + keyTimeoutInSecondsAlertRemoteness + ", " + keyRsalesToken +
                    " FROM " + currentUserTable;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                //Extract activeGpsFromTime, activeGpsUntilTime and activeGpsTransmitionDays from string to JSONObject
                JSONObject jsonObjectFromTime = new JSONObject();
                JSONObject jsonObjectUntilTime = new JSONObject();
                JSONObject jsonObjectTransmitionDays = new JSONObject();

                try {
                    jsonObjectFromTime = new JSONObject(cursor.getString(11) != null ? cursor.getString(11) : new JSONObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObjectUntilTime = new JSONObject(cursor.getString(12) != null ? cursor.getString(12) : new JSONObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObjectTransmitionDays = new JSONObject(cursor.getString(13) != null ? cursor.getString(13) : new JSONObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Column 26 falls back to N when NULL. A read failure is caught and also leaves N.
                String strAlertOfRemoteness = "N";
                try{
                    strAlertOfRemoteness = cursor.getString(26) != null ? cursor.getString(26) : "N";
                }catch (Exception e){

                }


                // The active notifications flag comes from column 5 compared with Y, so any other
                // non-null text, N included, gives false. Column 4, the active GPS value, is
                // passed as text.
                currentUser = new CurrentUser(
                        cursor.getString(1),
                        cursor.getString(0),
                        cursor.getString(2),
                        cursor.getLong(3),
                        cursor.getString(4),
                        cursor.getString(5).equals("Y"),
                        cursor.getString(6),
                        cursor.getLong(7),
                        cursor.getString(8),
                        cursor.getLong(9),
                        cursor.getString(10),
                        jsonObjectFromTime,
                        jsonObjectUntilTime,
                        jsonObjectTransmitionDays,
                        cursor.getString(14),
                        cursor.getFloat(15),
                        cursor.getString(16),
                        cursor.getDouble(17),
                        cursor.getDouble(18),
                        cursor.getDouble(19),
                        cursor.getDouble(20),
                        cursor.getString(21),
                        cursor.getLong(22),
                        cursor.getString(23),
                        cursor.getString(24),
                        cursor.getInt(25),
                        strAlertOfRemoteness,
                        cursor.getInt(27),
                        cursor.getString(28)
                );
            }
            cursor.close();
        }

        return currentUser;
    }

    /**
     * Fixes id at 1, so the single row always has the same key. A second insert without a delete
     * first would be rejected on that key, which is why updateCurrentUser deletes before calling
     * this.
     */
    private void insertCurrentUser(CurrentUser currentUser) {
        ContentValues values = new ContentValues();
        values.put(keyId, 1);
        values.put(keyCode, currentUser.getCode());
        values.put(keyCompanyCode, currentUser.getCompanyCode());
        values.put(keyOnSession, currentUser.getOnSession());
        values.put(keyGpsFrequency, currentUser.getGpsFrequency());
        values.put(keyActiveGps, currentUser.isActiveGpsString());
        values.put(keyActiveNotifications, currentUser.isActiveNotificationsString());
        values.put(keyPassword, currentUser.getPassword());
        values.put(keyLastSessionUpdate, currentUser.getLastSessionUpdate());
        values.put(keyAppVersion, currentUser.getAppVersion());
        values.put(keyActiveGpsStartedAtMillis, currentUser.getActiveGpsStartedAtMillis());
        values.put(keyLastNetworkStatus, currentUser.getLastNetworkStatus());
        // The three schedule objects are stored as their JSON text, the form getCurrentUser parses
        // back.
        values.put(keyActiveGpsFromTime, currentUser.getActiveGpsFromTime().toString());
        values.put(keyActiveGpsUntilTime, currentUser.getActiveGpsUntilTime().toString());
        values.put(keyActiveGpsTransmitionDays, currentUser.getActiveGpsTransmitionDays().toString());
        values.put(keyActiveGpsByPositionVariation, currentUser.getActiveGpsByPositionVariation());
        values.put(keyActiveGpsPositionVariationMeters, currentUser.getActiveGpsPositionVariationMeters());
        values.put(keyLastLatitudePositionVariation, currentUser.getLastLatitudePositionVariation());
        values.put(keyLastLongitudePositionVariation, currentUser.getLastLongitudePositionVariation());
        values.put(keyLastAltitudePositionVariation, currentUser.getLastAltitudePositionVariation());
        values.put(keyLastAccuracyPositionVariation, currentUser.getLastAccuracyPositionVariation());
        values.put(keyHost, currentUser.getSavedHost());
        values.put(keyActiveGeoZones, currentUser.isActiveGeoZonesString());
        values.put(keyLastGeoZonesSync, currentUser.getLastGeoZonesSync());
        values.put(keyRsalesForceHost, currentUser.getRsalesForceHost());
        values.put(keyPendingGeoZonesSync, currentUser.isPendingGeoZonesSyncString());
        values.put(keyProximityDistance, currentUser.getProximityDistance());
        values.put(keyAlertOfRemoteness, currentUser.getAlertOfRemoteness());
        values.put(keyTimeoutInSecondsAlertRemoteness, currentUser.getTimeoutInSecondsAlertRemoteness());
        values.put(keyRsalesToken, currentUser.getRsalesToken());

        getOpenDb().insert(currentUserTable, null, values);

        // Caches the passed object itself. Later changes a caller makes to it show up in
        // getCurrentUser without another write, until the cache is cleared.
        this.currentUser = currentUser;
        currentUserCount = 1;
    }

    /**
     * Deletes every row and then inserts the new one with id 1. This keeps the table at one row
     * and avoids the key conflict a plain insert would hit.
     */
    public void updateCurrentUser(CurrentUser currentUser) {
        deleteCurrentUser();
        insertCurrentUser(currentUser);
    }

    /**
     * Resets the count cache so the next getCurrentUserCount recounts. The cached currentUser
     * object is left in place.
     */
    public void deleteCurrentUser() {
        getOpenDb().delete(currentUserTable, null, null);
        currentUserCount = -1;
    }

    /**
     * No cache here. Each call counts by loading all pending rows through the shared handle.
     */
    public int getPendingGpsCount() {
        String countQuery = "SELECT  * FROM " + pendingGpsTable;
        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * Matches on company, user and date together. String.valueOf turns a null value into the text
     * null, which matches only rows holding that text.
     */
    public boolean isPositionSaved(Position position){
        String countQuery = "SELECT * FROM " + pendingGpsTable + " WHERE "
                + keyCompanyCode +" = ? AND " + keyUserCode +" = ? AND " + keyDate +" = ?";

        Cursor cursor = getOpenDb().rawQuery(countQuery, new String[] {
                String.valueOf(position.getCompany()), String.valueOf(position.getUser()), String.valueOf(position.getDate()) });
        int count = cursor.getCount();

        cursor.close();

        return count > 0;
    }

    /**
     * Example: when the clock reads 10:00:07 in GMT-05, the cutoff is the text for 10:00:02 in
     * dd/MM/yyyy HH:mm:ss form. A row counts when its date compares greater than that text, its
     * company and user match, and its line1Number equals typeEvent or typeEvent followed by _ROOT.
     */
    public boolean isEventRecentlySaved(CurrentUser currentUser, String typeEvent){
        long nowLongDate = Calendar.getInstance().getTimeInMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        // The cutoff is formatted in the fixed GMT-05 zone, whatever zone the device uses, with
        // Locale.US digits.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-05"));

        long nowMinus5SecsLongDate = nowLongDate - (1000 * 5);
        String dateNowMinus5Secs = sdf.format(new Date(nowMinus5SecsLongDate));

        String countQuery = "SELECT * FROM " + pendingGpsTable + " WHERE "
                + keyCompanyCode +" = ? AND " + keyUserCode +" = ? AND " + keyDate +" > ? AND "
                + line1Number + " in (?, ?)";

        Cursor cursor = getOpenDb().rawQuery(countQuery, new String[] {
                String.valueOf(currentUser.getCompanyCode()), String.valueOf(currentUser.getCode()),
                dateNowMinus5Secs, String.valueOf(typeEvent), typeEvent + "_ROOT" });
        int count = cursor.getCount();

        cursor.close();

        return count > 0;
    }

    /**
     * id is left out, so SQLite assigns a rowid, usually the largest so far plus one. The position
     * reads sort on it to return rows in the order they were inserted.
     */
    public void insertPendingGps(Position position) {
        ContentValues values = new ContentValues();
        values.put(keyUserCode, position.getUser());
        values.put(keyCompanyCode, position.getCompany());
        values.put(keyLatitude, position.getLatitude());
        values.put(keyLongitude, position.getLongitude());
        values.put(keyDate, position.getDate());
        values.put(keyType, position.getType());
        values.put(line1Number, position.getLine1Number());
        values.put(simSerialNumber, position.getSimSerialNumber());
        values.put(networkOperator, position.getNetworkOperator());
        values.put(deviceId, position.getDeviceId());
        values.put(keyAccuracy, position.getAccuracy());
        values.put(keyBatteryLevel, position.getBatteryLevel());
        values.put(gpsProviderStatus, position.getGpsProviderStatus());
        values.put(networkProviderStatus, position.getNetworkProviderStatus());
        values.put(autoTimeStatus, position.getAutoTimeStatus());
        values.put(autoTimeZoneStatus, position.getAutoTimeZoneStatus());
        values.put(timeZoneName, position.getTimeZoneName());
        values.put(trackingPath, position.getTrackingPath());

        getOpenDb().insert(pendingGpsTable, null, values);
    }

    /**
     * Rows whose networkOperator is NULL satisfy neither <> nor = in SQL, so they appear in
     * neither this list nor the one from getAllPositionsToActiveGpsTwo.
     */
    public List<Position> getAllPositionsToActiveGpsOne(){
        return getAllPositionsToActiveGps(networkOperator + " <> '" + ACTIVE_GPS_TWO_POSITIONS + "' ");
    }

    /**
     * Returns only rows carrying the ACTIVE_GPS_TWO_POSITIONS marker, oldest id first.
     */
    public List<Position> getAllPositionsToActiveGpsTwo(){
        return getAllPositionsToActiveGps(networkOperator + " = '" + ACTIVE_GPS_TWO_POSITIONS + "' ");
    }

    /**
     * where is pasted into the SQL as it is. Both callers pass a fixed clause built from
     * constants.
     */
    private List<Position> getAllPositionsToActiveGps(String where) {
        List<Position> positionList = new ArrayList<>();
        String selectQuery = "SELECT " + keyId + ", " + keyUserCode + ", " + keyCompanyCode + ", " + keyDate + ", " +
                keyLatitude + ", " + keyLongitude + ", " + keyAccuracy + ", " + keyBatteryLevel + ", " + keyType + ", " + line1Number + ", " + simSerialNumber + ", " +
                networkOperator + ", " + deviceId + ", " + gpsProviderStatus + ", " + networkProviderStatus + ", " + trackingPath + ", " +
                autoTimeStatus + ", " + autoTimeZoneStatus + ", " + timeZoneName +
                " FROM " + pendingGpsTable + " WHERE " + where + " ORDER BY " + keyId;

        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // NULL accuracy becomes -1 and NULL battery level becomes 0, which covers rows
                // stored before those columns existed.
                Position position = new Position(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5),
                        cursor.getString(6) != null ? cursor.getString(6) : "-1",
                        cursor.getString(7) != null ? cursor.getString(7) : "0",
                        cursor.getString(8), cursor.getString(9), cursor.getString(10),
                        cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17),
                        cursor.getString(18));
                positionList.add(position);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return positionList;
    }

    /**
     * Returns the same rows, in the same order and with the same NULL defaults, as
     * getAllPositionsToActiveGpsOne.
     */
    public List<Position> getAllPositions() {
        List<Position> positionList = new ArrayList<>();
        String selectQuery = "SELECT " + keyId + ", " + keyUserCode + ", " + keyCompanyCode + ", " + keyDate + ", " +
                keyLatitude + ", " + keyLongitude + ", " + keyAccuracy + ", " + keyBatteryLevel + ", " + keyType + ", " + line1Number + ", " + simSerialNumber + ", " +
                networkOperator + ", " + deviceId + ", " + gpsProviderStatus + ", " + networkProviderStatus + ", " + trackingPath + ", " +
                autoTimeStatus + ", " + autoTimeZoneStatus + ", " + timeZoneName +
                " FROM " + pendingGpsTable + " WHERE " + networkOperator + " <> '" + ACTIVE_GPS_TWO_POSITIONS + "' " + " ORDER BY " + keyId;
        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Position position = new Position(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6) != null ? cursor.getString(6) : "-1",
                        cursor.getString(7) != null ? cursor.getString(7) : "0",
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getString(15),
                        cursor.getString(16),
                        cursor.getString(17),
                        cursor.getString(18)
                );
                positionList.add(position);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return positionList;
    }

    /**
     * Removes every row with this exact date text, for any user, company or type.
     */
    public void deletePendingGps(String date){
        Log.d("---->GPS DB HANDLER: ", "Va a eliminar el pendiente con la fecha: " + date);
        getOpenDb().delete(pendingGpsTable, keyDate + " = ?",
                new String[] { date });
    }

    /**
     * Also requires line1Number to equal type. A row saved under the _ROOT form of the type on the
     * same date stays unless that form is passed.
     */
    public void deletePendingGpsByDateAndType(String date, String type){
        Log.d("---->GPS DB HANDLER: ", "Va a eliminar el pendiente con la fecha: " + date);
        getOpenDb().delete(pendingGpsTable, keyDate + " = ? AND " + line1Number + " = ?",
                new String[] { date, type });
    }

    /**
     * Empties PendingGps for every user and company.
     */
    public void deleteAllPendingGps(){
        Log.d("---->GPS DB HANDLER: ", "Va a eliminar todos los pendientes");
        getOpenDb().delete(pendingGpsTable, null, null);
    }

    /**
     * BETWEEN is inclusive, so 3 and 7 remove ids 3, 4, 5, 6 and 7. A minId above maxId removes
     * nothing.
     */
    public void deletePendingsGpsAtPositionIdsRange(int minId, int maxId){
        getOpenDb().delete(pendingGpsTable, keyId + " BETWEEN ? AND ?",
                new String[] { Integer.toString(minId), Integer.toString(maxId) });
    }

    /**
     * result starts at 1 and serves as a flag. Building the query calls getCurrentUser; if that
     * throws, for instance because no user row exists and null comes back, result drops to 0 and 0
     * is returned without a query. Otherwise result becomes the number of matching rows.
     */
    public int getNotificationsCountByActionCode(int notificationCode){
        int result = 1;
        String countQuery = "";

        try{
            countQuery = "SELECT * FROM " + notificationsTable + " WHERE (" + keyNotificationActionCode + " = " + notificationCode + ") AND ("  + keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "') AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
        }catch (Exception e){
            result = 0;
            e.printStackTrace();
        }

        if(result == 1) {

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(countQuery, null);
            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    /**
     * Deletes every row with this action code, for every company and user.
     */
    public void deleteNotificationByActionCode(int actionCode){
        Log.d("DBHandler", "Va a eliminar la notificacion con actionCode " + actionCode);
        getOpenDb().delete(notificationsTable, keyNotificationActionCode + " = ?",
                new String[] { Integer.toString(actionCode) });
    }

    /**
     * Joins one equality per entry with OR: codes 3 and 5 give actionCode = 3 OR actionCode = 5.
     * Any entry that fails Integer.parseInt clears the flag, and nothing is deleted. An empty
     * array returns at once. The delete is not limited to the current user.
     */
    public void deleteNotificationsByActionCodes(JSONArray actionCodes){
        if(actionCodes.length() > 0){
            Log.d("DBHandler", "Va a eliminar varias notificaciones");

            String whereClause = "";
            boolean where_is_correct = true;

            for(int i = 0; i < actionCodes.length(); i++){
                try{
                    whereClause += keyNotificationActionCode + " = " + Integer.parseInt(actionCodes.getString(i));
                }catch (Exception e){
                    where_is_correct = false;
                }

                if((i+1) < actionCodes.length()){
                    whereClause += " OR ";
                }
            }

            if(where_is_correct){
                Log.d("DBHandler", "Where Clause: " + whereClause);
                SQLiteDatabase db = getOpenDb();
                db.delete(notificationsTable, whereClause, null);
            }
        }
    }

    /**
     * The action code is pasted in as a number, while company and user are bound as parameters.
     * Returns true when at least one row matches all three.
     */
    public boolean existsNotification(RemoteSalesNotification notification){
        String countQuery = "SELECT * FROM " + notificationsTable + " WHERE " + keyNotificationActionCode + " = " + notification.getActionCode() + " AND " + keyNotificationCompanyCode + " = ? AND " + keyNotificationUserCode + " = ?";

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, new String[] {
                String.valueOf(notification.getCompanyCode()), String.valueOf(notification.getUserCode()) });
        int count = cursor.getCount();

        cursor.close();

        return count>0;
    }

    /**
     * Uses the same flag scheme as getNotificationsCountByActionCode. Returns null when the
     * current user cannot be read or no row matches; with several matches the first row is used.
     */
    public RemoteSalesNotification getNotificationByActionCode(int notificationCode){
        int result = 1;
        String query = "";
        RemoteSalesNotification notification = null;

        try{
            query = "SELECT " +
                    keyNotificationUserCode + ", " +               //0
                    keyNotificationCompanyCode + ", " +            //1
                    keyNotificationActionCode + ", " +             //2
                    keyNotificationSeen + ", " +                   //3
                    keyNotificationContent + ", " +                //4
                    keyNotificationCreatedAt + ", " +              //5
                    keyNotificationUpdatedAt + ", " +              //6
                    keyNotificationMessageId + ", " +              //7
                    keyNotificationHandShake + ", " +              //8
                    keyNotificationReceivedAtUTC + ", " +          //9
                    keyNotificationHandShaked +                    //10
                    " FROM " + notificationsTable +
                    " WHERE (" + keyNotificationActionCode + " = " + notificationCode + ")" +
                    " AND (" + keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "')" +
                    " AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
        }catch (Exception e){
            result = 0;
            e.printStackTrace();
        }

        if(result == 1) {

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // The createdAt and updatedAt millis are wrapped in java.sql.Date. A NULL millis
                // column reads as 0.
                notification = new RemoteSalesNotification(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        new java.sql.Date(cursor.getLong(5)),
                        new java.sql.Date(cursor.getLong(6)),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getLong(9),
                        cursor.getString(10));
            }
            cursor.close();
        }

        return notification;
    }

    /**
     * Finds rows by action code, company and user, then rewrites notificationCode from createdAt,
     * so the key changes whenever createdAt changed. The handshake columns keep their previous
     * values.
     */
    public void updateNotification(RemoteSalesNotification notification) {
        String where = "(" + keyNotificationActionCode + " = " + notification.getActionCode() + ") AND (" + keyNotificationCompanyCode + " = ?) AND (" + keyNotificationUserCode + " = ?)";
        ContentValues values = new ContentValues();
        values.put(keyNotificationNotificationCode, Long.toString(notification.getCreatedAtLong()));
        values.put(keyNotificationUserCode, notification.getUserCode());
        values.put(keyNotificationCompanyCode, notification.getCompanyCode());
        values.put(keyNotificationActionCode, notification.getActionCode());
        values.put(keyNotificationSeen, notification.getSeen());
        values.put(keyNotificationContent, notification.getContent());
        values.put(keyNotificationCreatedAt, notification.getCreatedAtLong());
        values.put(keyNotificationUpdatedAt, notification.getUpdatedAtLong());

        SQLiteDatabase db = getOpenDb();
        db.update(notificationsTable, values, where, new String[] {
                String.valueOf(notification.getCompanyCode()), String.valueOf(notification.getUserCode()) });
    }

    /**
     * The key is the createdAt millis as text. A second notification with the same createdAt is
     * rejected by the primary key, and insert reports that with -1.
     */
    public void insertNotification(RemoteSalesNotification notification){
        ContentValues values = new ContentValues();
        values.put(keyNotificationNotificationCode, Long.toString(notification.getCreatedAtLong()));
        values.put(keyNotificationUserCode, notification.getUserCode());
        values.put(keyNotificationCompanyCode, notification.getCompanyCode());
        values.put(keyNotificationActionCode, notification.getActionCode());
        values.put(keyNotificationSeen, notification.getSeen());
        values.put(keyNotificationContent, notification.getContent());
        values.put(keyNotificationCreatedAt, notification.getCreatedAtLong());
        values.put(keyNotificationUpdatedAt, notification.getUpdatedAtLong());

        getOpenDb().insert(notificationsTable, null, values);
    }

    /**
     * Matches on createdAt and action code only, without company or user.
     */
    public void deleteNotification(RemoteSalesNotification notification){
        Log.d("DBHandler", "Va a eliminar la notificacion " + notification);
        getOpenDb().delete(notificationsTable, keyNotificationCreatedAt + " = ?" + " AND " + keyNotificationActionCode + " = ?",
                new String[] { Long.toString(notification.getCreatedAtLong()), Integer.toString(notification.getActionCode()) });
    }

    /**
     * The comparison is strict: with timeToDelete 5000, a row updated at 4999 is removed and one
     * updated at 5000 is kept.
     */
    public void deleteExpiredNotificationsByActionCode(int actionCode, long timeToDelete){
        Log.d("DBHandler", "Va a eliminar las notificacion que han expirado: -->actionCode: " + actionCode + " -->timeToDelete: " + timeToDelete);
        getOpenDb().delete(notificationsTable, keyNotificationUpdatedAt + " < ?" + " AND " + keyNotificationActionCode + " = ?",
                new String[] { Long.toString(timeToDelete), Integer.toString(actionCode) });
    }

    /**
     * Empties Notifications for every user and company.
     */
    public void deleteAllNotifications(){
        getOpenDb().delete(notificationsTable,null, null);
    }

    /**
     * Builds (actionCode = 3 OR actionCode = 5) AND (seen = 'N') AND company AND user. The
     * parentheses keep the OR inside its group, so the company and user filters apply to every
     * code. Only unseen rows change, and they become Y.
     */
    public void markNotificationsAsSeenByActionCodes(JSONArray actionCodes){
        if(actionCodes.length() > 0){
            Log.d("DBHandler", "Va a marcar como vistas varias notificaciones");
            ContentValues values = new ContentValues();
            values.put(keyNotificationSeen, "Y");

            String whereClause = "(";
            boolean where_is_correct = true;

            for(int i = 0; i < actionCodes.length(); i++){
                try{
                    whereClause += keyNotificationActionCode + " = " + Integer.parseInt(actionCodes.getString(i));
                }catch (Exception e){
                    where_is_correct = false;
                }

                if((i+1) < actionCodes.length()){
                    whereClause += " OR ";
                }
            }

            try{
                whereClause += ") AND (" + keyNotificationSeen + " = 'N') AND ("  + keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "') AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
            }catch (Exception e){
                where_is_correct = false;
                e.printStackTrace();
            }

            if(where_is_correct){
                Log.d("DBHandler", "Where Clause: " + whereClause);
                SQLiteDatabase db = getOpenDb();
                db.update(notificationsTable, values , whereClause, null);
            }
        }
    }

    public int getRecentNotificationsCountByContent(String content){
        // Doubling single quotes keeps the content inside its SQL literal: it's becomes it''s.
        content = content.replace("'", "''");
        long nowLong = new java.util.Date().getTime();
        // The strict ">" keeps only rows received within the last two seconds. Example: now 10,000
        // ms gives lastMillis 8,000; a row at 8,001 counts and a row at 8,000 does not. Rows with
        // a NULL receivedAtUTC never count, and insertNotification never writes that column.
        long lastMillis = nowLong-2000; //Cantidad de segundos * 1000

        Log.d("DBHandler", "Va a retornar la cantidad de notificationes recientes con el mismo title and message");
        int result = 1;
        String countQuery = "SELECT * FROM " + notificationsTable + "";

        try{
            countQuery += " WHERE (" + keyNotificationReceivedAtUTC + " > " + lastMillis + ") AND (" + keyNotificationContent + " = '" + content + "') AND (" +  keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "') AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
        }catch (Exception e){
            result = 0;
            e.printStackTrace();
        }

        if(result == 1) {
            Log.d("DBHandler", "countQuery Clause: " + countQuery);

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(countQuery, null);
            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    /**
     * Returns 0 for an empty array. Otherwise result becomes 1 as a flag, drops to 0 on a failed
     * parse or a missing current user, and is replaced by the count of unseen rows when the query
     * runs.
     */
    public int getUnSeenNotificationsCountByActionCode(JSONArray actionCodes){
        int result = 0;

        if(actionCodes.length() > 0) {
            Log.d("DBHandler", "Va a retornar la cantidad de notificationes marcadas como no vistas by action codes");
            String countQuery = "SELECT * FROM " + notificationsTable + "";
            countQuery += " WHERE(";

            result = 1;

            for (int i = 0; i < actionCodes.length(); i++) {
                try {
                    countQuery += keyNotificationActionCode + " = " + Integer.parseInt(actionCodes.getString(i));
                } catch (Exception e) {
                    result = 0;
                }

                if ((i + 1) < actionCodes.length()) {
                    countQuery += " OR ";
                }
            }

            try {
                countQuery += ") AND (" + keyNotificationSeen + " = 'N') AND ("  + keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "') AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
            } catch (Exception e) {
                result = 0;
                e.printStackTrace();
            }

            if(result == 1) {
                Log.d("DBHandler", "countQuery Clause: " + countQuery);
                SQLiteDatabase db = getOpenDb();

                Cursor cursor = db.rawQuery(countQuery, null);
                result = cursor.getCount();

                cursor.close();
            }
        }

        return result;
    }

    /**
     * This query has no seen filter, so seen and unseen rows both come back as JSON objects. An
     * empty array, a failed parse or a missing current user gives an empty JSONArray.
     */
    public JSONArray getNotificationsByActionCodes(JSONArray actionCodes){
        JSONArray result = new JSONArray();
        if(actionCodes.length() > 0) {
            Log.d("DBHandler", "Va a retornar las notificationes marcadas como no vistas by action codes");
            String selectQuery = "SELECT " + keyNotificationActionCode + ", " + keyNotificationCompanyCode + ", "
                    + keyNotificationUserCode + ", " + keyNotificationSeen + ", " + keyNotificationContent + ", " + keyNotificationCreatedAt
                    + ", " + keyNotificationUpdatedAt + ", " + keyNotificationMessageId + ", " + keyNotificationHandShake + ", "
                    + keyNotificationReceivedAtUTC + ", " + keyNotificationHandShaked
                    + " FROM " + notificationsTable + "";
            selectQuery += " WHERE(";

            boolean where_correct = true;

            for (int i = 0; i < actionCodes.length(); i++) {
                try {
                    selectQuery += keyNotificationActionCode + " = " + Integer.parseInt(actionCodes.getString(i));
                } catch (Exception e) {
                    where_correct = false;
                }

                if ((i + 1) < actionCodes.length()) {
                    selectQuery += " OR ";
                }
            }

            try {
                selectQuery += ") AND (" + keyNotificationCompanyCode + " = '" + getCurrentUser().getCompanyCode() + "') AND (" + keyNotificationUserCode + " = '" + getCurrentUser().getCode() + "')";
            } catch (Exception e) {
                e.printStackTrace();
                where_correct = false;
            }

            if(where_correct) {
                Log.d("DBHandler", "Query Clause: " + selectQuery);
                SQLiteDatabase db = getOpenDb();

                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        // The SELECT lists action code first, but the constructor takes user code,
                        // company code and then action code, hence indexes 2, 1 and 0.
                        RemoteSalesNotification notification = new RemoteSalesNotification(
                                cursor.getString(2),
                                cursor.getString(1),
                                cursor.getInt(0),
                                cursor.getString(3),
                                cursor.getString(4),
                                new java.sql.Date(cursor.getLong(5)),
                                new java.sql.Date(cursor.getLong(6)),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getLong(9),
                                cursor.getString(10));

                        result.put(notification.toJSONObject());
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same caching as getCurrentUserCount: counts only while the cache is -1 and returns -1 when
     * the cursor is null or closed.
     */
    public int getDeviceInfoCount(){
        if(deviceInfoCount == -1) {
            String countQuery = "SELECT * FROM " + deviceInfoTable;
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor != null && !cursor.isClosed()) {
                deviceInfoCount = cursor.getCount();
                cursor.close();
            }
        }
        return deviceInfoCount;
    }

    /**
     * Reads the first row only when nothing is cached. Returns null when the table is empty, and
     * in that case reads again on the next call.
     */
    public DeviceInfo getDeviceInfo(){
        if (deviceInfo == null) {
            String selectQuery = "SELECT " + keyDeviceInfoGCMId + ", " + keyDeviceInfoUpdatedAt + ", " + keylastTimeStatus +
                    " FROM " + deviceInfoTable;

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                Log.d("DB Handler****", "Va a retornar la deviceInfo en la base de datos");
                Log.d("DB Handler****", "keyDeviceInfoGCMId: " + cursor.getString(0) + ", updatedAt: " + cursor.getLong(1));

                deviceInfo = new DeviceInfo(cursor.getString(0), new java.sql.Date(cursor.getLong(1)), cursor.getString(2));
            }
            cursor.close();
        }

        return deviceInfo;
    }

    /**
     * Clears the cached object instead of storing this one, so the next getDeviceInfo returns what
     * the table now holds.
     */
    private void insertDeviceInfo(DeviceInfo deviceInfo) {
        ContentValues values = new ContentValues();
        values.put(keyDeviceInfoGCMId, deviceInfo.get_gcmId());
        values.put(keyDeviceInfoUpdatedAt, deviceInfo.getUpdatedAtLong());
        values.put(keylastTimeStatus, deviceInfo.getLastTimeStatus());

        getOpenDb().insert(deviceInfoTable, null, values);

        this.deviceInfo = null;
    }

    /**
     * Delete then insert keeps at most one row. deleteDeviceInfo resets the count cache and
     * insertDeviceInfo clears the object cache, so both are read again on next use.
     */
    public void updateDeviceInfo(DeviceInfo deviceInfo) {
        deleteDeviceInfo();
        insertDeviceInfo(deviceInfo);
    }

    public void deleteDeviceInfo() {
        getOpenDb().delete(deviceInfoTable, null, null);
        deviceInfoCount = -1;
    }

    /**
     * Matches on id, so the Mail must carry the id SQLite assigned, as the ones from getAllMails
     * do. Every other column is overwritten.
     */
    public void updateMail(Mail mail) {
        String where = "(" + keyMailId + " = " + mail.getId() + ")";
        ContentValues values = new ContentValues();
        values.put(keyMailType, mail.getType());
        values.put(keyMailSubject, mail.getSubject());
        values.put(keyMailBody, mail.getBody());
        values.put(keyMailDocType, mail.getDocType());
        values.put(keyMailReceiver, mail.getReceiver());
        values.put(keyMailAlternativeReceiver, mail.getAlternativeReceiver());
        values.put(keyMailRetry, mail.getRetry());
        values.put(keyMailCurrentRetry, mail.getCurrentRetry());
        values.put(keyMailCreatedAt, mail.getCreatedAtLong());
        values.put(keyMailLastRetryAt, mail.getLastRetryAtLong());
        values.put(keyMailTransmitedAt, mail.getTransmitedAtLong());
        values.put(keyMailUserCode, mail.getUserCode());
        values.put(keyMailTransactionCode, mail.getTransactionCode());
        values.put(keyMailCompanyCode, mail.getCompanyCode());

        SQLiteDatabase db = getOpenDb();
        db.update(mailsTable, values, where ,null);
    }

    /**
     * Leaves id out so AUTOINCREMENT assigns it. The new id is not returned, so a later updateMail
     * needs the mail read back first.
     */
    public void insertMail(Mail mail){
        ContentValues values = new ContentValues();
        values.put(keyMailType, mail.getType());
        values.put(keyMailSubject, mail.getSubject());
        values.put(keyMailBody, mail.getBody());
        values.put(keyMailDocType, mail.getDocType());
        values.put(keyMailReceiver, mail.getReceiver());
        values.put(keyMailAlternativeReceiver, mail.getAlternativeReceiver());
        values.put(keyMailRetry, mail.getRetry());
        values.put(keyMailCurrentRetry, mail.getCurrentRetry());
        values.put(keyMailCreatedAt, mail.getCreatedAtLong());
        values.put(keyMailLastRetryAt, mail.getLastRetryAtLong());
        values.put(keyMailTransmitedAt, mail.getTransmitedAtLong());
        values.put(keyMailUserCode, mail.getUserCode());
        values.put(keyMailTransactionCode, mail.getTransactionCode());
        values.put(keyMailCompanyCode, mail.getCompanyCode());

        getOpenDb().insert(mailsTable, null, values);
    }

    public void deleteMail(Mail mail){
        Log.d("DBHandler", "Va a eliminar el mail " + mail);
        getOpenDb().delete(mailsTable, keyMailId + " = ? ",
                new String[] { Integer.toString(mail.getId()) });
    }

    /**
     * Returns mails in whatever order SQLite yields, since there is no ORDER BY. An exception
     * while reading is printed, and the list built so far is returned.
     */
    public List<Mail> getAllMails(){
        List<Mail> mailList = new ArrayList<>();
        try{
            String selectQuery = "SELECT " + keyMailId + ", " + keyMailType + ", " + keyMailSubject + ", " +
                    keyMailBody + ", " + keyMailDocType + ", " + keyMailReceiver + ", " +
                    keyMailAlternativeReceiver + ", " + keyMailRetry + ", " + keyMailCurrentRetry + ", "
                    + keyMailCreatedAt + ", " + keyMailLastRetryAt + ", " + keyMailTransmitedAt + ", " + keyMailUserCode + ", "
                    + keyMailTransactionCode + ", " + keyMailCompanyCode
                    + " FROM " + mailsTable;

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Mail mail = new Mail(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getInt(7),
                            cursor.getInt(8),
                            new java.sql.Date(cursor.getLong(9)),
                            new java.sql.Date(cursor.getLong(10)),
                            new java.sql.Date(cursor.getLong(11)),
                            cursor.getString(12),
                            cursor.getString(13),
                            cursor.getString(14));

                    mailList.add(mail);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return mailList;
    }

    /**
     * Matches on id and overwrites every other history column with the object's values.
     */
    public void updateCmh(ClientManagementHistory cmh) {
        String where = "(" + keyCMHId + " = " + cmh.getId() + ")";
        ContentValues values = new ContentValues();
        values.put(keyCMHCompanyCode, cmh.getCompanyCode());
        values.put(keyCMHUserCode, cmh.getUserCode());
        values.put(keyCMHClientCode, cmh.getClientCode());
        values.put(keyCMHInitDate, cmh.getInitDateAtLong());
        values.put(keyCMHFinishDate, cmh.getFinishDateAtLong());
        values.put(keyCMHInitLatitude, cmh.getInitLatitude());
        values.put(keyCMHInitLongitude, cmh.getInitLongitude());
        values.put(keyCMHInitAccuracy, cmh.getInitAccuracy());
        values.put(keyCMHFinishLatitude, cmh.getFinishLatitude());
        values.put(keyCMHFinishLongitude, cmh.getFinishLongitude());
        values.put(keyCMHFinishAccuracy, cmh.getFinishAccuracy());
        values.put(keyCMHImei, cmh.getImei());
        values.put(keyCMHAgendaCode, cmh.getAgendaCode());
        values.put(keyCMHEndReason, cmh.getEndReason());
        values.put(keyCMHTransactionsAmount, cmh.getTransactionsAmount());
        values.put(keyCMHAttempts, cmh.getAttempts());
        values.put(keyCMHErrorMessage, cmh.getErrorMessage());
        values.put(keyCMHAditionalInfo, cmh.getAditionalInfo());
        values.put(keyCMHDisplacementTime, cmh.getDisplacementTime());
        values.put(keyCMHBeforeManagementCode, cmh.getBeforeManagementCode());
        values.put(keyCMHManagementDayOrder, cmh.getManagementDayOrder());

        SQLiteDatabase db = getOpenDb();
        db.update(CHMTable, values, where ,null);
    }

    /**
     * Leaves id out so AUTOINCREMENT assigns it. updateCmh and deleteCmh then need that id, while
     * the other lookups use initDate.
     */
    public void insertCmh(ClientManagementHistory cmh){
        ContentValues values = new ContentValues();
        values.put(keyCMHCompanyCode, cmh.getCompanyCode());
        values.put(keyCMHUserCode, cmh.getUserCode());
        values.put(keyCMHClientCode, cmh.getClientCode());
        values.put(keyCMHInitDate, cmh.getInitDateAtLong());
        values.put(keyCMHFinishDate, cmh.getFinishDateAtLong());
        values.put(keyCMHInitLatitude, cmh.getInitLatitude());
        values.put(keyCMHInitLongitude, cmh.getInitLongitude());
        values.put(keyCMHInitAccuracy, cmh.getInitAccuracy());
        values.put(keyCMHFinishLatitude, cmh.getFinishLatitude());
        values.put(keyCMHFinishLongitude, cmh.getFinishLongitude());
        values.put(keyCMHFinishAccuracy, cmh.getFinishAccuracy());
        values.put(keyCMHImei, cmh.getImei());
        values.put(keyCMHAgendaCode, cmh.getAgendaCode());
        values.put(keyCMHEndReason, cmh.getEndReason());
        values.put(keyCMHTransactionsAmount, cmh.getTransactionsAmount());
        values.put(keyCMHAttempts, cmh.getAttempts());
        values.put(keyCMHErrorMessage, cmh.getErrorMessage());
        values.put(keyCMHAditionalInfo, cmh.getAditionalInfo());
        values.put(keyCMHDisplacementTime, cmh.getDisplacementTime());
        values.put(keyCMHBeforeManagementCode, cmh.getBeforeManagementCode());
        values.put(keyCMHManagementDayOrder, cmh.getManagementDayOrder());

        getOpenDb().insert(CHMTable, null, values);
    }

    public void deleteCmh(ClientManagementHistory cmh){
        Log.d("DBHandler", "Va a eliminar el cmh " + cmh);
        getOpenDb().delete(CHMTable, keyCMHId + " = ? ",
                new String[] { Integer.toString(cmh.getId()) });
    }

    /**
     * Returns the first row with exactly this initDate, or null when none matches or reading
     * throws.
     */
    public ClientManagementHistory getCmhByInitDate(long initDate){
        ClientManagementHistory cmh = null;
        try{
            String selectQuery = "SELECT " + keyCMHId + ", " + keyCMHCompanyCode + ", " + keyCMHUserCode + ", " +
                    keyCMHClientCode + ", " + keyCMHInitDate + ", " + keyCMHFinishDate + ", " +
                    keyCMHInitLatitude + ", " + keyCMHInitLongitude + ", " + keyCMHInitAccuracy + ", " +
                    keyCMHFinishLatitude + ", " + keyCMHFinishLongitude + ", " + keyCMHFinishAccuracy + ", " +
                    keyCMHImei + ", " + keyCMHAgendaCode + ", " + keyCMHEndReason + ", " +
                    keyCMHTransactionsAmount + ", " + keyCMHAttempts + ", " + keyCMHErrorMessage + ", " +
                    keyCMHAditionalInfo + ", " + keyCMHDisplacementTime + ", " + keyCMHBeforeManagementCode + ", " +
                    keyCMHManagementDayOrder + " FROM " + CHMTable + " WHERE " + keyCMHInitDate + " = " + initDate;

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                cmh = new ClientManagementHistory(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        new java.sql.Date(cursor.getLong(4)),
                        new java.sql.Date(cursor.getLong(5)),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getInt(15),
                        cursor.getInt(16),
                        cursor.getString(17),
                        cursor.getString(18),
                        cursor.getLong(19),
                        cursor.getString(20),
                        cursor.getInt(21));
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return cmh;
    }

    public List<ClientManagementHistory> getAllCmhs(){
        List<ClientManagementHistory> cmhList = new ArrayList<>();
        try{
            String selectQuery = "SELECT " + keyCMHId + ", " + keyCMHCompanyCode + ", " + keyCMHUserCode + ", " +
                    keyCMHClientCode + ", " + keyCMHInitDate + ", " + keyCMHFinishDate + ", " +
                    keyCMHInitLatitude + ", " + keyCMHInitLongitude + ", " + keyCMHInitAccuracy + ", " +
                    keyCMHFinishLatitude + ", " + keyCMHFinishLongitude + ", " + keyCMHFinishAccuracy + ", " +
                    keyCMHImei + ", " + keyCMHAgendaCode + ", " + keyCMHEndReason + ", " +
                    keyCMHTransactionsAmount + ", " + keyCMHAttempts + ", " + keyCMHErrorMessage + ", " +
                    keyCMHAditionalInfo + ", " + keyCMHDisplacementTime + ", " + keyCMHBeforeManagementCode + ", " +
                    keyCMHManagementDayOrder +
                    " FROM " + CHMTable;

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    // This call uses a constructor taking one more value than getCmhByInitDate:
                    // the init date millis from column 4 again, placed right after the error
                    // message.
                    ClientManagementHistory cmh = new ClientManagementHistory(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            new java.sql.Date(cursor.getLong(4)),
                            new java.sql.Date(cursor.getLong(5)),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getString(11),
                            cursor.getString(12),
                            cursor.getString(13),
                            cursor.getString(14),
                            cursor.getInt(15),
                            cursor.getInt(16),
                            cursor.getString(17),
                            cursor.getLong(4),
                            cursor.getString(18),
                            cursor.getLong(19),
                            cursor.getString(20),
                            cursor.getInt(21));

                    cmhList.add(cmh);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return cmhList;
    }

    /**
     * Counts every row whose initDate equals the given millis and reports whether there is at
     * least one.
     */
    public boolean existsCmhByInitDate(long initDate){
        String countQuery = "SELECT * FROM " + CHMTable + " WHERE " + keyCMHInitDate + " = " + initDate;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count>0;
    }

    public void deleteCmhByInitDate(long initDate){
        Log.d("DBHandler", "Va a eliminar la cmh con initDate " + initDate);
        getOpenDb().delete(CHMTable, keyCMHInitDate + " = ?",
                new String[] { Long.toString(initDate) });
    }

    /**
     * The id comes from the GeoZone, not from SQLite, so inserting an id already present is
     * rejected. existsGeoZoneById lets a caller choose between this and updateGeoZone. Dates are
     * stored as millis through getTime, so none of the date getters may return null here.
     */
    public void insertGeoZone(GeoZone geoZone){
        ContentValues values = new ContentValues();
        values.put(keyGeoZoneId, geoZone.getGeoZoneId());
        values.put(keyGeoZoneDescription, geoZone.getGeoZoneDescription());
        values.put(keyGeoZoneAccuracyAllowed, geoZone.getGeoZoneAccuracyAllowed());
        values.put(keyGeoZoneAlertId, geoZone.getGeoZoneAlertId());
        values.put(keyGeoZoneFromDate, geoZone.getGeoZoneFromDate().getTime());
        values.put(keyGeoZoneUntilDate, geoZone.getGeoZoneUntilDate().getTime());
        values.put(keyGeoZoneNotifyMobile, geoZone.getGeoZoneNotifyMobile());
        values.put(keyGeoZoneNotifyEntry, geoZone.getGeoZoneNotifyEntry());
        values.put(keyGeoZoneNotifyExit, geoZone.getGeoZoneNotifyExit());
        values.put(keyGeoZoneNotifyGpsDisable, geoZone.getGeoZoneNotifyGpsDisable());
        values.put(keyGeoZoneNextPingAt, geoZone.getGeoZoneNextPingAt().getTime());
        values.put(keyGeoZoneIsWithin, geoZone.isWithin());
        values.put(keyGeoZoneCreatedAt, geoZone.getCreatedAt().getTime());
        values.put(keyGeoZoneUpdatedAt, geoZone.getUpdatedAt().getTime());
        values.put(keyGeoZoneHasBeenInitialized, geoZone.getHasBeenInitialized());
        values.put(keyGeoZoneIsGpsActive, geoZone.getIsGpsActive());
        values.put(keyGeoZoneLastKnownDate, geoZone.getGeoZoneLastKnownDate().getTime());
        values.put(keyGeoZoneLastValidLatitude, geoZone.getGeoZoneLastValidLatitude());
        values.put(keyGeoZoneLastValidLongitude, geoZone.getGeoZoneLastValidLongitude());
        values.put(keyGeoZoneLastValidAccuracy, geoZone.getGeoZoneLastValidAccuracy());
        values.put(keyGeoZoneLastValidSpeed, geoZone.getGeoZoneLastValidSpeed());
        values.put(keyGeoZoneLastValidTime, geoZone.getGeoZoneLastValidTime());
        values.put(keyGeoZoneLastValidProvider, geoZone.getGeoZoneLastValidProvider());
        values.put(keyGeoZoneLocationAccuracyAllowed, geoZone.getGeoZoneLocationAccuracyAllowed());
        values.put(keyGeoZoneMinSatellitesAmount, geoZone.getMinSatellitesAmount());
        values.put(keyGeoZoneMinPdop, geoZone.getMinPdop());

        getOpenDb().insert(GeoZoneTable, null, values);
    }

    /**
     * Rewrites every column except id for the row with this id. No row changes when the id is
     * absent.
     */
    public void updateGeoZone(GeoZone geoZone) {
        String where = "(" + keyGeoZoneId + " = " + geoZone.getGeoZoneId() + ")";
        ContentValues values = new ContentValues();
        values.put(keyGeoZoneDescription, geoZone.getGeoZoneDescription());
        values.put(keyGeoZoneAccuracyAllowed, geoZone.getGeoZoneAccuracyAllowed());
        values.put(keyGeoZoneAlertId, geoZone.getGeoZoneAlertId());
        values.put(keyGeoZoneFromDate, geoZone.getGeoZoneFromDate().getTime());
        values.put(keyGeoZoneUntilDate, geoZone.getGeoZoneUntilDate().getTime());
        values.put(keyGeoZoneNotifyMobile, geoZone.getGeoZoneNotifyMobile());
        values.put(keyGeoZoneNotifyEntry, geoZone.getGeoZoneNotifyEntry());
        values.put(keyGeoZoneNotifyExit, geoZone.getGeoZoneNotifyExit());
        values.put(keyGeoZoneNotifyGpsDisable, geoZone.getGeoZoneNotifyGpsDisable());
        values.put(keyGeoZoneNextPingAt, geoZone.getGeoZoneNextPingAt().getTime());
        values.put(keyGeoZoneIsWithin, geoZone.isWithin());
        values.put(keyGeoZoneCreatedAt, geoZone.getCreatedAt().getTime());
        values.put(keyGeoZoneUpdatedAt, geoZone.getUpdatedAt().getTime());
        values.put(keyGeoZoneHasBeenInitialized, geoZone.getHasBeenInitialized());
        values.put(keyGeoZoneIsGpsActive, geoZone.getIsGpsActive());
        values.put(keyGeoZoneLastKnownDate, geoZone.getGeoZoneLastKnownDate().getTime());
        values.put(keyGeoZoneLastValidLatitude, geoZone.getGeoZoneLastValidLatitude());
        values.put(keyGeoZoneLastValidLongitude, geoZone.getGeoZoneLastValidLongitude());
        values.put(keyGeoZoneLastValidAccuracy, geoZone.getGeoZoneLastValidAccuracy());
        values.put(keyGeoZoneLastValidSpeed, geoZone.getGeoZoneLastValidSpeed());
        values.put(keyGeoZoneLastValidTime, geoZone.getGeoZoneLastValidTime());
        values.put(keyGeoZoneLastValidProvider, geoZone.getGeoZoneLastValidProvider());
        values.put(keyGeoZoneLocationAccuracyAllowed, geoZone.getGeoZoneLocationAccuracyAllowed());
        values.put(keyGeoZoneMinSatellitesAmount, geoZone.getMinSatellitesAmount());
        values.put(keyGeoZoneMinPdop, geoZone.getMinPdop());

        Log.d("DBHandler", "updateGeoZone values: " + values);

        SQLiteDatabase db = getOpenDb();
        db.update(GeoZoneTable, values, where ,null);
    }

    /**
     * An empty where clause makes delete remove every row. Alert days and coordinates are then
     * cleared outright, since no zone remains to keep any of them.
     */
    public void deleteAllGeoZones() {
        Log.d("DBHandler", "Va a eliminar todo en GeoZones ");
        getOpenDb().delete(GeoZoneTable, "", new String[] { });
        deleteAllGeoAlertDays();
        deleteAllGeoCoords();
    }

    /**
     * Returns the zone with this id, or null when no row has it. The accuracy columns are read
     * with getDouble here.
     */
    public GeoZone getGeoZoneById(int geoZoneId){
        GeoZone geoZone = null;
        String selectQuery = "SELECT " + keyGeoZoneId + ", " + keyGeoZoneDescription + ", " +
                keyGeoZoneAccuracyAllowed + ", " + keyGeoZoneAlertId + ", " + keyGeoZoneFromDate + ", " +
                keyGeoZoneUntilDate + ", " + keyGeoZoneNotifyMobile + ", " + keyGeoZoneNotifyEntry + ", " +
                keyGeoZoneNotifyExit + ", " + keyGeoZoneNotifyGpsDisable + ", " + keyGeoZoneNextPingAt + ", " +
                keyGeoZoneIsWithin + ", " + keyGeoZoneCreatedAt + ", " + keyGeoZoneUpdatedAt + ", " + keyGeoZoneHasBeenInitialized + ", " +
                keyGeoZoneIsGpsActive + ", " + keyGeoZoneLastKnownDate + ", " + keyGeoZoneLastValidLatitude + ", " +
                keyGeoZoneLastValidLongitude + ", " + keyGeoZoneLastValidAccuracy + ", " + keyGeoZoneLastValidSpeed + ", " +
                keyGeoZoneLastValidTime + ", " + keyGeoZoneLastValidProvider + ", " + keyGeoZoneLocationAccuracyAllowed + ", " +
                keyGeoZoneMinSatellitesAmount + ", " + keyGeoZoneMinPdop + " FROM " + GeoZoneTable + " WHERE " + keyGeoZoneId + " = " + geoZoneId;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            // The constructor takes id, alert id, description and accuracy in that order, so the
            // indexes run 0, 3, 1, 2. Next ping (10) comes before the four notify flags (6 to 9).
            // Flags stored as integers read as true when above 0.
            geoZone = new GeoZone(
                    cursor.getInt(0),
                    cursor.getInt(3),
                    cursor.getString(1),
                    cursor.getDouble(2),
                    new java.sql.Date(cursor.getLong(4)),
                    new java.sql.Date(cursor.getLong(5)),
                    new java.sql.Date(cursor.getLong(10)),
                    cursor.getInt(6)>0,
                    cursor.getInt(7)>0,
                    cursor.getInt(8)>0,
                    cursor.getInt(9)>0,
                    cursor.getInt(11)>0,
                    new java.sql.Date(cursor.getLong(12)),
                    new java.sql.Date(cursor.getLong(13)),
                    cursor.getInt(14)>0,
                    cursor.getInt(15)>0,
                    new java.sql.Date(cursor.getLong(16)),
                    cursor.getDouble(17),
                    cursor.getDouble(18),
                    cursor.getDouble(19),
                    cursor.getDouble(20),
                    cursor.getLong(21),
                    cursor.getString(22),
                    cursor.getDouble(23),
                    cursor.getInt(24),
                    cursor.getDouble(25));
        }

        cursor.close();

        return geoZone;
    }

    /**
     * Returns zones missing from activeGeoZones whose date range holds nowLong and that have an
     * alert day for this day. That alert day must start inside the grace window or span the given
     * time.
     */
    public List<GeoZone> getGeoZonesToActivate(int[] activeGeoZones, long nowLong, long day, long time, long gracePeriodFrom, long gracePeriodUntil){
        List<GeoZone> geoZones = new ArrayList<>();
        String whereNotIn = "";
        // Builds the NOT IN list: [4, 9] gives 4,9. An empty array gives NOT IN (), which SQLite
        // accepts and which excludes nothing.
        for(int i=0; i<activeGeoZones.length; i++){
            whereNotIn += activeGeoZones[i];
            if(i<activeGeoZones.length-1)
                whereNotIn += ",";
        }

        // DISTINCT folds the duplicate rows the join yields when several alert days of one zone
        // match, since every selected column comes from the zone. With time 600 and grace 580 to
        // 620, a day from 500 to 700 matches because 500 < 600 < 700. One starting at 610 matches
        // through the inclusive BETWEEN. One starting at 600 fails the strict span test but still
        // matches through the grace window.
        String selectQuery = "SELECT DISTINCT gz." + keyGeoZoneId + ", gz." + keyGeoZoneDescription + ", "
                + "gz." + keyGeoZoneAccuracyAllowed + ", " + "gz." + keyGeoZoneAlertId + ", gz." + keyGeoZoneFromDate + ", "
                + "gz." + keyGeoZoneUntilDate + ", gz." + keyGeoZoneNotifyMobile + ", " + "gz." + keyGeoZoneNotifyEntry
                + ", gz." + keyGeoZoneNotifyExit + ", gz." + keyGeoZoneNotifyGpsDisable + ", "
                + "gz." + keyGeoZoneNextPingAt + ", gz." + keyGeoZoneIsWithin + ", gz." + keyGeoZoneCreatedAt + ", gz." + keyGeoZoneUpdatedAt  + ", " +"gz." + keyGeoZoneHasBeenInitialized + ", gz." +
                "" + keyGeoZoneIsGpsActive + ", gz." + keyGeoZoneLastKnownDate + ", gz." + keyGeoZoneLastValidLatitude + ", " +
                "gz." + keyGeoZoneLastValidLongitude + ", gz." + keyGeoZoneLastValidAccuracy + ", gz." + keyGeoZoneLastValidSpeed + ", " +
                "gz." + keyGeoZoneLastValidTime + ", gz." + keyGeoZoneLastValidProvider + ", gz." + keyGeoZoneLocationAccuracyAllowed + ", " +
                "gz." + keyGeoZoneMinSatellitesAmount + ", gz." + keyGeoZoneMinPdop + " " +
                " FROM " + GeoZoneTable + " gz INNER JOIN " + GeoAlertDayTable +
                " gad ON (gz." + keyGeoZoneId + " = gad." + keyGeoAlertGeoZoneId + ") WHERE gz." + keyGeoZoneId + " NOT IN (" + whereNotIn + ") AND " +
                "gz." + keyGeoZoneFromDate + " <= " + nowLong + " AND " + "gz." + keyGeoZoneUntilDate + " > " + nowLong + " AND " +
                "gad." + keyGeoAlertDayDay + " = " + day + " AND (" +
                "(gad." + keyGeoAlertDayFromTime + " BETWEEN " + gracePeriodFrom + " AND " + gracePeriodUntil + ") OR " +
                "(gad." + keyGeoAlertDayFromTime + " < " + time + " AND " +
                "gad." + keyGeoAlertDayUntilTime + " > " + time + "))";

        Log.d(LOG_TAG, "GeoZoneToActiveQuery: " + selectQuery);
        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                GeoZone geoZone = new GeoZone(
                        cursor.getInt(0),
                        cursor.getInt(3),
                        cursor.getString(1),
                        cursor.getFloat(2),
                        new java.sql.Date(cursor.getLong(4)),
                        new java.sql.Date(cursor.getLong(5)),
                        new java.sql.Date(cursor.getLong(10)),
                        cursor.getInt(6)>0,
                        cursor.getInt(7)>0,
                        cursor.getInt(8)>0,
                        cursor.getInt(9)>0,
                        cursor.getInt(11)>0,
                        new java.sql.Date(cursor.getLong(12)),
                        new java.sql.Date(cursor.getLong(13)),
                        cursor.getInt(14)>0,
                        cursor.getInt(15)>0,
                        new java.sql.Date(cursor.getLong(16)),
                        cursor.getDouble(17),
                        cursor.getDouble(18),
                        cursor.getDouble(19),
                        cursor.getDouble(20),
                        cursor.getLong(21),
                        cursor.getString(22),
                        cursor.getFloat(23),
                        cursor.getInt(24),
                        cursor.getDouble(25));

                if(geoZone.getGeoZoneId() == 39){
                    Log.d(LOG_TAG, "2-GeoZone: " + geoZone);
                    Log.d(LOG_TAG, "2-Cursor: " + cursor.getInt(11));
                }
                geoZones.add(geoZone);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return geoZones;
    }

    /**
     * Reads every zone with no filter or ORDER BY, mapping columns in the same order as
     * getGeoZoneById but reading both accuracy columns with getFloat.
     */
    public List<GeoZone> getAllGeoZones(){
        List<GeoZone> geoZones = new ArrayList<>();
        String selectQuery = "SELECT " + keyGeoZoneId + ", " + keyGeoZoneDescription + ", "
                + keyGeoZoneAccuracyAllowed + ", " + keyGeoZoneAlertId + ", " + keyGeoZoneFromDate + ", "
                + keyGeoZoneUntilDate + ", " + keyGeoZoneNotifyMobile + ", " + keyGeoZoneNotifyEntry
                + ", " + keyGeoZoneNotifyExit + ", " + keyGeoZoneNotifyGpsDisable + ", "
                + keyGeoZoneNextPingAt + ", " + keyGeoZoneIsWithin + ", " + keyGeoZoneCreatedAt + ", " + keyGeoZoneUpdatedAt  + ", " + keyGeoZoneHasBeenInitialized + ", " +
                keyGeoZoneIsGpsActive + ", " + keyGeoZoneLastKnownDate + ", " + keyGeoZoneLastValidLatitude + ", " +
                keyGeoZoneLastValidLongitude + ", " + keyGeoZoneLastValidAccuracy + ", " + keyGeoZoneLastValidSpeed + ", " +
                keyGeoZoneLastValidTime + ", " + keyGeoZoneLastValidProvider + ", " + keyGeoZoneLocationAccuracyAllowed + ", " +
                keyGeoZoneMinSatellitesAmount + ", " + keyGeoZoneMinPdop +
                " FROM " + GeoZoneTable;

        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                GeoZone geoZone = new GeoZone(
                        cursor.getInt(0),
                        cursor.getInt(3),
                        cursor.getString(1),
                        cursor.getFloat(2),
                        new java.sql.Date(cursor.getLong(4)),
                        new java.sql.Date(cursor.getLong(5)),
                        new java.sql.Date(cursor.getLong(10)),
                        cursor.getInt(6)>0,
                        cursor.getInt(7)>0,
                        cursor.getInt(8)>0,
                        cursor.getInt(9)>0,
                        cursor.getInt(11)>0,
                        new java.sql.Date(cursor.getLong(12)),
                        new java.sql.Date(cursor.getLong(13)),
                        cursor.getInt(14)>0,
                        cursor.getInt(15)>0,
                        new java.sql.Date(cursor.getLong(16)),
                        cursor.getDouble(17),
                        cursor.getDouble(18),
                        cursor.getDouble(19),
                        cursor.getDouble(20),
                        cursor.getLong(21),
                        cursor.getString(22),
                        cursor.getFloat(23),
                        cursor.getInt(24),
                        cursor.getDouble(25));

                geoZones.add(geoZone);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return geoZones;
    }

    /**
     * The id is pasted into the SQL as a number. Returns true when at least one zone has it.
     */
    public boolean existsGeoZoneById(long geoZoneId){
        String countQuery = "SELECT * FROM " + GeoZoneTable + " WHERE " + keyGeoZoneId + " = " + geoZoneId;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count>0;
    }

    /**
     * Counts by loading every zone row, with no cache.
     */
    public int getGeoZonesCount(){
        String countQuery = "SELECT * FROM " + GeoZoneTable;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * Deletes the zones first and the orphans afterwards. The orphan queries find children by the
     * absence of their zone, so the order cannot be swapped.
     */
    public void deleteAllGeoZoneByGeoAlertId(int geoAlertId) {
        Log.d("DBHandler", "Va a eliminar todo lo relacionado con el geoAlertId: " + geoAlertId);
        getOpenDb().delete(GeoZoneTable, keyGeoZoneAlertId + " = ?",
                new String[] { Integer.toString(geoAlertId)});

        deleteOrphanGeoAlertDays();
        deleteOrphanGeoCoords();
    }

    /**
     * The comparison is inclusive: a cutoff of 1000 removes a zone whose until date is 1000. The
     * orphan deletes that follow remove the children of the removed zones.
     */
    public void deleteGeoZonesOlderThan(long nowLongMinus7Days) {
        Log.d("DBHandler", "Va a eliminar todas las geozones mas viejas que: " + nowLongMinus7Days);
        getOpenDb().delete(GeoZoneTable, keyGeoZoneUntilDate + " <= ?",
                new String[] { Long.toString(nowLongMinus7Days)});

        deleteOrphanGeoAlertDays();
        deleteOrphanGeoCoords();
    }

    /**
     * The id comes from the object, so inserting an id already present is rejected.
     * updateGeoAlertDay handles rows that already exist.
     */
    public void insertGeoAlertDay(GeoAlertDay geoAlertDay){
        ContentValues values = new ContentValues();
        values.put(keyGeoAlertDayId, geoAlertDay.getId());
        values.put(keyGeoAlertDayDay, geoAlertDay.getDay());
        values.put(keyGeoAlertDayFromTime, geoAlertDay.getFromTime());
        values.put(keyGeoAlertDayUntilTime, geoAlertDay.getUntilTime());
        values.put(keyGeoAlertGeoZoneId, geoAlertDay.getGeoZoneId());

        getOpenDb().insert(GeoAlertDayTable, null, values);
    }

    /**
     * Matches on id and rewrites day, times and zone link; the link change can move the day to
     * another zone.
     */
    public void updateGeoAlertDay(GeoAlertDay geoAlertDay) {
        String where = "(" + keyGeoAlertDayId + " = " + geoAlertDay.getId() + ")";
        ContentValues values = new ContentValues();
        values.put(keyGeoAlertDayDay, geoAlertDay.getDay());
        values.put(keyGeoAlertDayFromTime, geoAlertDay.getFromTime());
        values.put(keyGeoAlertDayUntilTime, geoAlertDay.getUntilTime());
        values.put(keyGeoAlertGeoZoneId, geoAlertDay.getGeoZoneId());

        SQLiteDatabase db = getOpenDb();
        db.update(GeoAlertDayTable, values, where ,null);
    }

    /**
     * An empty where clause removes every alert day, whatever zone it points at.
     */
    public void deleteAllGeoAlertDays() {
        Log.d("DBHandler", "Va a eliminar todo en GeoAlertDay ");
        getOpenDb().delete(GeoAlertDayTable, "", new String[] { });
    }

    /**
     * Removes alert days whose geozone_id matches no zone id. When GeoZones is empty, every alert
     * day counts as orphaned and is removed.
     */
    public void deleteOrphanGeoAlertDays() {
        getOpenDb().delete(GeoAlertDayTable,
                keyGeoAlertGeoZoneId + " NOT IN (SELECT " + keyGeoZoneId + " FROM " + GeoZoneTable + ")",
                new String[] {});
    }

    /**
     * Removes the alert days of one zone and leaves the zone itself.
     */
    public void deleteGeoAlertDaysByGeoZoneId(int geoZoneId){
        Log.d("DBHandler", "Va a eliminar en GeoAlertDay by geoZoneId: " + geoZoneId);
        getOpenDb().delete(GeoAlertDayTable, keyGeoAlertGeoZoneId + " = " + geoZoneId,
                new String[] {});
    }

    /**
     * The constructor takes id, zone id, day, from time and until time, hence indexes 0, 4, 1, 2,
     * 3.
     */
    public List<GeoAlertDay> getGeoAlertDaysByGeoZoneId(int geoZoneId){
        List<GeoAlertDay> geoAlertDays = new ArrayList<>();
        String selectQuery = "SELECT " + keyGeoAlertDayId + ", " + keyGeoAlertDayDay + ", " +
                keyGeoAlertDayFromTime + ", " + keyGeoAlertDayUntilTime + ", " + keyGeoAlertGeoZoneId +
                " FROM " + GeoAlertDayTable + " WHERE " + keyGeoAlertGeoZoneId + " = " + geoZoneId;

        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                geoAlertDays.add(new GeoAlertDay(
                    cursor.getInt(0),
                    cursor.getInt(4),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getLong(3)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return geoAlertDays;
    }

    public boolean existsGeoAlertDayById(long geoAlertDayId){
        String countQuery = "SELECT * FROM " + GeoAlertDayTable + " WHERE " + keyGeoAlertDayId + " = " + geoAlertDayId;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count>0;
    }

    /**
     * The id comes from the object; an id already present is rejected, and updateGeoCoord handles
     * existing rows.
     */
    public void insertGeoCoord(GeoCoord geoCoord){
        ContentValues values = new ContentValues();
        values.put(keyGeoCoordId, geoCoord.getId());
        values.put(keyGeoCoordLatitude, geoCoord.getLatitude());
        values.put(keyGeoCoordLongitude, geoCoord.getLongitude());
        values.put(keyGeoCoordGeoZoneId, geoCoord.getGeoZoneId());

        getOpenDb().insert(GeoCoordTable, null, values);
    }

    public void updateGeoCoord(GeoCoord geoCoord) {
        String where = "(" + keyGeoCoordId + " = " + geoCoord.getId() + ")";
        ContentValues values = new ContentValues();
        values.put(keyGeoCoordLatitude, geoCoord.getLatitude());
        values.put(keyGeoCoordLongitude, geoCoord.getLongitude());
        values.put(keyGeoCoordGeoZoneId, geoCoord.getGeoZoneId());

        SQLiteDatabase db = getOpenDb();
        db.update(GeoCoordTable, values, where ,null);
    }

    /**
     * An empty where clause removes every coordinate.
     */
    public void deleteAllGeoCoords() {
        Log.d("DBHandler", "Va a eliminar todo en GeoCoord ");
        getOpenDb().delete(GeoCoordTable, "", new String[] { });
    }

    /**
     * Removes coordinates whose geozone_id matches no zone id; with no zones left, all of them go.
     */
    public void deleteOrphanGeoCoords() {
        getOpenDb().delete(GeoCoordTable,
                keyGeoCoordGeoZoneId + " NOT IN (SELECT " + keyGeoZoneId + " FROM " + GeoZoneTable + ")",
                new String[] { });
    }

    /**
     * Removes the coordinates of one zone and leaves the zone itself.
     */
    public void deleteGeoCoordsByGeoZoneId(int geoZoneId){
        Log.d("DBHandler", "Va a eliminar en GeoCoord by geoZoneId: " + geoZoneId);
        getOpenDb().delete(GeoCoordTable, keyGeoCoordGeoZoneId + " = " + geoZoneId,
                new String[] {});
    }

    /**
     * The constructor takes id, zone id, latitude and longitude, hence indexes 0, 3, 1, 2. There
     * is no ORDER BY, so the polygon's points come back in whatever order SQLite yields them.
     */
    public List<GeoCoord> getGeoCoordsByGeoZoneId(int geoZoneId){
        List<GeoCoord> geoCoords = new ArrayList<>();
        String selectQuery = "SELECT " + keyGeoCoordId + ", " + keyGeoCoordLatitude + ", " +
                keyGeoCoordLongitude + ", " + keyGeoCoordGeoZoneId +
                " FROM " + GeoCoordTable + " WHERE " + keyGeoCoordGeoZoneId + " = " + geoZoneId;

        SQLiteDatabase db = getOpenDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                geoCoords.add(new GeoCoord(
                        cursor.getInt(0),
                        cursor.getInt(3),
                        cursor.getDouble(1),
                        cursor.getDouble(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return geoCoords;
    }

    public boolean existsGeoCoordById(long geoCoordId){
        String countQuery = "SELECT * FROM " + GeoCoordTable + " WHERE " + keyGeoCoordId + " = " + geoCoordId;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count>0;
    }

    /**
     * Builds a diagnostic text such as -->GeoZoneTable: 2 -->GeoAlertDayTable: 5 -->GeoCoordTable:
     * 12, loading each table once to count it.
     */
    public String getGeoZoneAmounts(){
        String msg = "";
        String countQuery = "SELECT * FROM " + GeoZoneTable;
        Cursor cursor = getOpenDb().rawQuery(countQuery, null);
        msg += "-->GeoZoneTable: " + cursor.getCount();
        cursor.close();

        countQuery = "SELECT * FROM " + GeoAlertDayTable;
        cursor = getOpenDb().rawQuery(countQuery, null);
        msg += " -->GeoAlertDayTable: " + cursor.getCount();
        cursor.close();

        countQuery = "SELECT * FROM " + GeoCoordTable;
        cursor = getOpenDb().rawQuery(countQuery, null);
        msg += " -->GeoCoordTable: " + cursor.getCount();

        cursor.close();

        return msg;
    }

    /**
     * Returns the new row id from insert, or -1 when SQLite rejects the row. The generated date is
     * stored as millis, so it must not be null.
     */
    public long insertPendingGeoEvent(PendingGeoEvent pendingGeoEvent) {
        ContentValues values = new ContentValues();
        values.put(keyPendingGeoEventCompanyCode, pendingGeoEvent.getCompanyCode());
        values.put(keyPendingGeoEventUserCode, pendingGeoEvent.getUserCode());
        values.put(keyPendingGeoEventEventType, pendingGeoEvent.getEventType());
        values.put(keyPendingGeoEventLocationType, pendingGeoEvent.getLocationType());
        values.put(keyPendingGeoEventLatitude, pendingGeoEvent.getLatitude());
        values.put(keyPendingGeoEventLongitude, pendingGeoEvent.getLongitude());
        values.put(keyPendingGeoEventAccuracy, pendingGeoEvent.getAccuracy());
        values.put(keyPendingGeoEventAltitude, pendingGeoEvent.getAltitude());
        values.put(keyPendingGeoEventAltitudeAccuracy, pendingGeoEvent.getAltitudeAccuracy());
        values.put(keyPendingGeoEventHeading, pendingGeoEvent.getHeading());
        values.put(keyPendingGeoEventSpeed, pendingGeoEvent.getSpeed());
        values.put(keyPendingGeoEventBattery, pendingGeoEvent.getBattery());
        values.put(keyPendingGeoEventGeneratedDate, pendingGeoEvent.getGeneratedDate().getTime());
        values.put(keyPendingGeoEventGeoAlertDayId, pendingGeoEvent.getGeoAlertId());
        values.put(keyPendingGeoEventImei, pendingGeoEvent.getImei());
        values.put(keyPendingGeoEventAppVersion, pendingGeoEvent.getApp_version());
        values.put(keyPendingGeoEventDistanceToZone, pendingGeoEvent.getDistance_to_zone());
        values.put(keyPendingGeoEventIsMockLocation, pendingGeoEvent.isMockLocation());
        values.put(keyPendingGeoEventTrackingData, pendingGeoEvent.getTrackingData());

        Log.d("DBHandler", "Va a guardar la pendingGeoEvent " + pendingGeoEvent);
        return getOpenDb().insert(PendingGeoEventTable, null, values);
    }

    /**
     * Matches on the AUTOINCREMENT id, so the event must carry the id from getPendingGeoEvents or
     * from the insert's return value.
     */
    public void deletePendingGeoEvent(PendingGeoEvent pendingGeoEvent){
        Log.d("DBHandler", "Va a eliminar la pendingGeoEvent " + pendingGeoEvent);
        getOpenDb().delete(PendingGeoEventTable, keyPendingGeoEventId + " = ? ",
                new String[] { Long.toString(pendingGeoEvent.getId()) });
    }

    /**
     * Returns every pending event with no ORDER BY. The mock location flag reads as true only when
     * the stored integer is exactly 1.
     */
    public List<PendingGeoEvent> getPendingGeoEvents(){
        List<PendingGeoEvent> pendingGeoEvents = new ArrayList<>();
        String selectQuery = "SELECT " + keyPendingGeoEventId + "," +
                keyPendingGeoEventCompanyCode + "," + keyPendingGeoEventUserCode + "," +
                keyPendingGeoEventEventType + "," + keyPendingGeoEventLocationType + "," +
                keyPendingGeoEventLatitude + "," + keyPendingGeoEventLongitude + "," +
                keyPendingGeoEventAccuracy + "," + keyPendingGeoEventAltitude + "," +
                keyPendingGeoEventAltitudeAccuracy + "," + keyPendingGeoEventHeading + "," +
                keyPendingGeoEventSpeed + "," + keyPendingGeoEventBattery + "," +
                keyPendingGeoEventGeneratedDate + "," + keyPendingGeoEventGeoAlertDayId + "," +
                keyPendingGeoEventImei + "," + keyPendingGeoEventAppVersion + "," +
                keyPendingGeoEventDistanceToZone + "," + keyPendingGeoEventIsMockLocation + "," +
                keyPendingGeoEventTrackingData +
                " FROM " + PendingGeoEventTable;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                PendingGeoEvent pendingGeoEvent = new PendingGeoEvent(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getDouble(5),
                        cursor.getDouble(6),
                        cursor.getInt(7),
                        cursor.getDouble(8),
                        cursor.getInt(9),
                        cursor.getFloat(10),
                        cursor.getFloat(11),
                        cursor.getFloat(12),
                        new java.sql.Date(cursor.getLong(13)),
                        cursor.getInt(14),
                        cursor.getString(15),
                        cursor.getString(16),
                        cursor.getDouble(17),
                        cursor.getInt(18)==1,
                        cursor.getString(19));

                pendingGeoEvents.add(pendingGeoEvent);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return pendingGeoEvents;
    }

    /**
     * An exception while reading is printed, and the geofences collected so far are returned.
     */
    public List<RsalesGeofence> getAllGeofences() {
        List<RsalesGeofence> rsalesGeofenceList = new ArrayList<>();
        try{
            String selectQuery = "SELECT " + keyGeofenceCode + ", " + keyGeofenceLatitude + ", " +
                    keyGeofenceLongitude + ", " + keyGeofenceState + ", " + keyGeofenceId + ", "
                    + keyAlarmId
                    + " FROM " + geofenceTable;

            SQLiteDatabase db = getOpenDb();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    RsalesGeofence geofence = new RsalesGeofence(
                            cursor.getString(0),
                            cursor.getDouble(1),
                            cursor.getDouble(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5));

                    rsalesGeofenceList.add(geofence);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return rsalesGeofenceList;
    }

    /**
     * The code is bound as a parameter; String.valueOf turns a null code into the text null.
     * Returns null when no row matches.
     */
    public RsalesGeofence getGeofenceByCode(String geofenceCode){
        RsalesGeofence geofence = null;
        String selectQuery = "SELECT " + keyGeofenceCode + ", " + keyGeofenceLatitude + ", "
                + keyGeofenceLongitude + ", " + keyGeofenceState + ", " + keyGeofenceId + ", " +
                keyAlarmId + " FROM " + geofenceTable + " WHERE " + keyGeofenceCode + " = ?";

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(geofenceCode) });

        if (cursor.moveToFirst()) {

            geofence = new RsalesGeofence(
                    cursor.getString(0),
                    cursor.getDouble(1),
                    cursor.getDouble(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getInt(5));
        }

        cursor.close();

        return geofence;
    }

    /**
     * code is the primary key, so inserting a code already present is rejected. updateGeofence
     * handles existing codes.
     */
    public void insertGeofence(RsalesGeofence geofence){
        ContentValues values = new ContentValues();
        values.put(keyGeofenceCode, geofence.getCode());
        values.put(keyGeofenceLatitude, geofence.getLatitude());
        values.put(keyGeofenceLongitude, geofence.getLongitude());
        values.put(keyGeofenceState, geofence.getState());
        values.put(keyGeofenceId, geofence.getGeofenceId());
        values.put(keyAlarmId, geofence.getAlarmId());

        getOpenDb().insert(geofenceTable, null, values);
    }

    /**
     * Finds the row by code and rewrites the other five columns; the code itself never changes
     * here.
     */
    public void updateGeofence(RsalesGeofence geofence) {
        String where = "(" + keyGeofenceCode + " = ?)";
        ContentValues values = new ContentValues();
        values.put(keyGeofenceLatitude, geofence.getLatitude());
        values.put(keyGeofenceLongitude, geofence.getLongitude());
        values.put(keyGeofenceState, geofence.getState());
        values.put(keyGeofenceId, geofence.getGeofenceId());
        values.put(keyAlarmId, geofence.getAlarmId());

        SQLiteDatabase db = getOpenDb();
        db.update(geofenceTable, values, where, new String[] { String.valueOf(geofence.getCode()) });
    }

    /**
     * Removes the single row whose code equals the geofence's code.
     */
    public void deleteGeofence(RsalesGeofence geofence) {
        SQLiteDatabase db = getOpenDb();
        db.delete(geofenceTable, "(" + keyGeofenceCode + " = ?)", new String[] { String.valueOf(geofence.getCode()) });
    }

    /**
     * Counts by loading every geofence row, with no cache.
     */
    public int getGeofencesCount(){
        String countQuery = "SELECT * FROM " + geofenceTable;

        SQLiteDatabase db = getOpenDb();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    public void closeDb() {
        // The shared connection is kept open; nothing to release here.
    }
}
