/*
 * Holds one client management record, with the start and finish dates, the start and finish
 * coordinates and accuracy as text, device, agenda, outcome, counters and error text, and stores
 * itself through the shared DatabaseHandler. The handler is fetched lazily on the first save or
 * destroy and then reused. save decides between update and insert from the id, where -1 means the
 * row is not yet stored. After an insert it reads the row back by start time to learn the id the
 * database assigned. toJSONObject gives a JSON view of part of the fields.
 */
package com.welvoro.managements;

import android.content.Context;

import com.welvoro.remotesalestouch.DatabaseHandler;

import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientManagementHistory {
    /**
     * The value -1 makes save insert a new row; any other value makes it update the row with this
     * id.
     */
    private int id;
    private Date finishDate;
    private Date initDate;
    private String companyCode;
    private String userCode;
    private String clientCode;
    private String initLatitude;
    private String initLongitude;
    private String initAccuracy;
    private String finishLatitude;
    private String finishLongitude;
    private String finishAccuracy;
    private String imei;
    private String agendaCode;
    private String endReason;
    private int transactionsAmount;
    /**
     * Grows through addToCurrentRetry and is written to storage only when save runs.
     */
    private int attempts;
    private String errorMessage;
    /**
     * Set only by the constructor that takes it; the other constructor leaves it 0. It is read
     * only by toJSONObject, and getInitDateAtLong does not use it.
     */
    private long longInitDate;
    private String aditionalInfo;
    private long displacementTime;
    private String beforeManagementCode;

    public int getManagementDayOrder() {
        return managementDayOrder;
    }

    public void setManagementDayOrder(int managementDayOrder) {
        this.managementDayOrder = managementDayOrder;
    }

    /**
     * Like aditionalInfo, displacementTime and beforeManagementCode, this field is not written by
     * toJSONObject.
     */
    private int managementDayOrder;

    /**
     * Not set by either constructor; getMDb fills it on first use.
     */
    private DatabaseHandler mDb;

    /**
     * Leaves longInitDate at 0, so toJSONObject then writes 0 for "longInitDate".
     */
    public ClientManagementHistory(int id, String companyCode, String userCode, String clientCode, Date initDate, Date finishDate, String initLatitude, String initLongitude, String initAccuracy, String finishLatitude, String finishLongitude, String finishAccuracy, String imei, String agendaCode, String endReason, int transactionsAmount, int attempts, String errorMessage, String aditionalInfo, long displacementTime, String beforeManagementCode, int managementDayOrder) {
        this.id = id;
        this.companyCode = companyCode;
        this.userCode = userCode;
        this.clientCode = clientCode;
        this.initDate = initDate;
        this.finishDate = finishDate;
        this.initLatitude = initLatitude;
        this.initLongitude = initLongitude;
        this.initAccuracy = initAccuracy;
        this.finishLatitude = finishLatitude;
        this.finishLongitude = finishLongitude;
        this.finishAccuracy = finishAccuracy;
        this.imei = imei;
        this.agendaCode = agendaCode;
        this.endReason = endReason;
        this.transactionsAmount = transactionsAmount;
        this.attempts = attempts;
        this.errorMessage = errorMessage;
        this.aditionalInfo = aditionalInfo;
        this.displacementTime = displacementTime;
        this.beforeManagementCode = beforeManagementCode;
        this.managementDayOrder = managementDayOrder;
    }

    /**
     * Takes the same arguments as the other constructor, plus longInitDate between errorMessage
     * and aditionalInfo. Many neighbouring parameters share the type String, so a swapped argument
     * still compiles.
     */
    public ClientManagementHistory(int id, String companyCode, String userCode, String clientCode, Date initDate, Date finishDate, String initLatitude, String initLongitude, String initAccuracy, String finishLatitude, String finishLongitude, String finishAccuracy, String imei, String agendaCode, String endReason, int transactionsAmount, int attempts, String errorMessage, long longInitDate, String aditionalInfo, long displacementTime, String beforeManagementCode, int managementDayOrder) {
        this.id = id;
        this.companyCode = companyCode;
        this.userCode = userCode;
        this.clientCode = clientCode;
        this.initDate = initDate;
        this.finishDate = finishDate;
        this.initLatitude = initLatitude;
        this.initLongitude = initLongitude;
        this.initAccuracy = initAccuracy;
        this.finishLatitude = finishLatitude;
        this.finishLongitude = finishLongitude;
        this.finishAccuracy = finishAccuracy;
        this.imei = imei;
        this.agendaCode = agendaCode;
        this.endReason = endReason;
        this.transactionsAmount = transactionsAmount;
        this.attempts = attempts;
        this.errorMessage = errorMessage;
        this.longInitDate = longInitDate;
        this.aditionalInfo = aditionalInfo;
        this.displacementTime = displacementTime;
        this.beforeManagementCode = beforeManagementCode;
        this.managementDayOrder = managementDayOrder;
    }

    /**
     * Only the context of the first call is used. Later calls return the cached handler and ignore
     * their argument.
     */
    private DatabaseHandler getMDb(Context context)
    {
        if (mDb == null)
        {
            mDb = DatabaseHandler.getInstance(context);
        }
        return mDb;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTransactionsAmount() {
        return transactionsAmount;
    }

    public void setTransactionsAmount(int transactionsAmount) {
        this.transactionsAmount = transactionsAmount;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getInitLatitude() {
        return initLatitude;
    }

    public void setInitLatitude(String initLatitude) {
        this.initLatitude = initLatitude;
    }

    public String getInitLongitude() {
        return initLongitude;
    }

    public void setInitLongitude(String initLongitude) {
        this.initLongitude = initLongitude;
    }

    public String getInitAccuracy() {
        return initAccuracy;
    }

    public void setInitAccuracy(String initAccuracy) {
        this.initAccuracy = initAccuracy;
    }

    public String getFinishLatitude() {
        return finishLatitude;
    }

    public void setFinishLatitude(String finishLatitude) {
        this.finishLatitude = finishLatitude;
    }

    public String getFinishLongitude() {
        return finishLongitude;
    }

    public void setFinishLongitude(String finishLongitude) {
        this.finishLongitude = finishLongitude;
    }

    public String getFinishAccuracy() {
        return finishAccuracy;
    }

    public void setFinishAccuracy(String finishAccuracy) {
        this.finishAccuracy = finishAccuracy;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getAgendaCode() {
        return agendaCode;
    }

    public void setAgendaCode(String agendaCode) {
        this.agendaCode = agendaCode;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    public Date getInitDate() {
        return initDate;
    }

    /**
     * Milliseconds since the epoch from initDate. This throws NullPointerException when initDate
     * is null, and save relies on it after every insert.
     */
    public long getInitDateAtLong() {
        return initDate.getTime();
    }

    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    /**
     * Throws NullPointerException when finishDate is null.
     */
    public long getFinishDateAtLong() {
        return finishDate.getTime();
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getDisplacementTime() {
        return displacementTime;
    }

    public void setDisplacementTime(long displacementTime) {
        this.displacementTime = displacementTime;
    }

    public String getAditionalInfo() {
        return aditionalInfo;
    }

    public void setAditionalInfo(String aditionalInfo) {
        this.aditionalInfo = aditionalInfo;
    }

    public String getBeforeManagementCode() {
        return beforeManagementCode;
    }

    public void setBeforeManagementCode(String beforeManagementCode) {
        this.beforeManagementCode = beforeManagementCode;
    }

    /**
     * Adds to the stored count rather than replacing it, for example 2 attempts plus 3 gives 5,
     * which is returned. The new count is stored only when save runs.
     */
    public int addToCurrentRetry(int totalRetries)
    {
        this.attempts += totalRetries;
        return this.attempts;
    }

    /**
     * Returns true unless a handler call throws. Any exception is printed and turned into false,
     * so an insert that succeeded can still yield false if the read-back throws.
     */
    public boolean save(Context context)
    {
        DatabaseHandler db = getMDb(context);

        try {
            if (this.getId() != -1)
            {
                db.updateCmh(this);
            } else {
                db.insertCmh(this);
                // The generated id is learned only by finding the row with the same start time in
                // milliseconds. A null initDate throws here, after the row was already inserted.
                ClientManagementHistory newCmh = db.getCmhByInitDate(this.getInitDateAtLong());

                // If no row is found the id stays -1, so a later save inserts a second row instead
                // of updating.
                if (newCmh != null)
                    this.setId(newCmh.getId());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Deletes through the handler and returns false if that throws. The id is left unchanged, so a
     * later save with a stored id calls update, not insert.
     */
    public boolean destroy(Context context)
    {
        DatabaseHandler db = getMDb(context);

        try {
            db.deleteCmh(this);

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * A JSONException stops filling and is only printed, so the object is returned with the keys
     * put so far.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jsonCmh = new JSONObject();

        try {
            jsonCmh.put("id", this.getId());
            jsonCmh.put("companyCode", this.getCompanyCode());
            jsonCmh.put("userCode", this.getUserCode());
            jsonCmh.put("clientCode", this.getClientCode());
            // Both dates go in as Date objects, not milliseconds, unlike longInitDate below.
            jsonCmh.put("initDate", this.getInitDate());
            jsonCmh.put("finishDate", this.getFinishDate());
            jsonCmh.put("initLatitude", this.getInitLatitude());
            jsonCmh.put("initLongitude", this.getInitLongitude());
            jsonCmh.put("initAccuracy", this.getInitAccuracy());
            jsonCmh.put("finishLatitude", this.getFinishLatitude());
            jsonCmh.put("finishLongitude", this.getFinishLongitude());
            jsonCmh.put("finishAccuracy", this.getFinishAccuracy());
            jsonCmh.put("imei", this.getImei());
            jsonCmh.put("agendaCode", this.getAgendaCode());
            jsonCmh.put("endReason", this.getEndReason());
            jsonCmh.put("transactionsAmount", this.getTransactionsAmount());
            jsonCmh.put("attempts", this.getAttempts());
            jsonCmh.put("errorMessage", this.getErrorMessage());
            // Read straight from the field, so this is 0 when the constructor without longInitDate
            // was used.
            jsonCmh.put("longInitDate", this.longInitDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonCmh;
    }
}
