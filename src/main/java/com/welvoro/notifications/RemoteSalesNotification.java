/*
 * Carries one notification with its user, company, action code, seen flag, content, created and
 * updated dates, and message and handshake fields. Only content, seen and updatedAt can change
 * after construction. toJSONObject exports the core fields, with dates as milliseconds.
 */
package com.welvoro.notifications;

import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSalesNotification {
    private String content;
    private int actionCode;
    private String userCode;
    private String companyCode;
    private String seen;
    private Date createdAt;
    private Date updatedAt;

    private String messageId;
    private long receivedAtUTC;
    private String handShake;
    private String handShaked;

    /**
     * The argument order differs from the field order, with actionCode third and handShake before
     * receivedAtUTC. Neighbouring String parameters can be swapped without a compile error.
     */
    public RemoteSalesNotification(String userCode, String companyCode, int actionCode, String seen, String content, Date createdAt, Date updatedAt, String messageId, String handShake, long receivedAtUTC, String handShaked) {
        this.userCode = userCode;
        this.companyCode = companyCode;
        this.seen = seen;
        this.content = content;
        this.actionCode = actionCode;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.messageId = messageId;
        this.handShake = handShake;
        this.receivedAtUTC = receivedAtUTC;
        this.handShaked = handShaked;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getHandShake() {
        return handShake;
    }

    public String getHandShaked() {
        return handShaked;
    }

    public long getReceivedAtUTC() {
        return receivedAtUTC;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getSeen() {
        return seen;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Autoboxed millisecond value. It throws NullPointerException when updatedAt is null, and the
     * same holds below for createdAt.
     */
    public Long getUpdatedAtLong() {
        return updatedAt.getTime();
    }

    public Long getCreatedAtLong() {
        return createdAt.getTime();
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getActionCode() {
        return actionCode;
    }

    /**
     * Writes seven keys. messageId, handShake, receivedAtUTC and handShaked are left out. A null
     * date throws NullPointerException from the millisecond getters, which the JSONException catch
     * does not handle.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jsonNotification = new JSONObject();

        try {
            jsonNotification.put("actionCode", actionCode);
            jsonNotification.put("companyCode", companyCode);
            jsonNotification.put("userCode", userCode);
            jsonNotification.put("content", content);
            jsonNotification.put("seen", seen);
            jsonNotification.put("createdAt", this.getCreatedAtLong());
            jsonNotification.put("updatedAt", this.getUpdatedAtLong());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonNotification;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
