/*
 * Receives the login service's user object, or the exception that stopped the fetch.
 */
package com.welvoro.session;

import org.json.JSONObject;

interface GetLoginDataCallback {
    void onSuccess(JSONObject sessionData);
    void onFailure(Exception e);
}
