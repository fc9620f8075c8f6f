/*
 * Sends an email through EmailSender.sendByWebService on Cordova's thread pool. Both actions read
 * the recipient, subject and body from args indices 3 to 5, and sendWithBbc also reads a bcc
 * address at index 6. The boolean returned by the send becomes either a plain success or the error
 * "Email no enviado".
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.welvoro.remotesalestouch.EmailSender;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SendEmail extends CordovaPlugin {
	
	private static final String LOG_TAG = "SendEmail";

    /**
     * Returns true before the send finishes; the outcome arrives later through callbackContext.
     * Neither action reads args indices 0 to 2.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        final SendEmail me = this;

        Log.d(LOG_TAG, "Executing SendEmail plugin");

        if ("send".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    if (me.send(args)) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("Email no enviado");
                    }
                }
            });
            return true;
        }

        if ("sendWithBbc".equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    if (me.sendWithBbc(args)) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("Email no enviado");
                    }
                }
            });

            return true;
        }

        Log.d(LOG_TAG, "Invalid action");
        return false;
    }

	/**
	 * Reads indices 3, 4 and 5 as recipient, subject and body. The BCC field stays empty. If
	 * reading fails, the fields not yet read stay "" and sending is still attempted.
	 */
	private Boolean send (JSONArray jsonArray) {

        String to = "",
                bcc = "",
                subject = "",
                body = "";

        try {
            to = jsonArray.getString(3);
            subject = jsonArray.getString(4);
            body = jsonArray.getString(5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		// bcc is always passed as "".
		return EmailSender.sendByWebService(to, bcc, subject, body);
	}

    /**
     * Same as send, but also reads index 6 into bcc. If index 6 is missing, the earlier fields
     * are already filled and bcc stays "".
     */
    private Boolean sendWithBbc (JSONArray jsonArray) {

        String to = "",
                bcc = "",
                subject = "",
                body = "";

        try {
            to = jsonArray.getString(3);
            subject = jsonArray.getString(4);
            body = jsonArray.getString(5);

            bcc = jsonArray.getString(6);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return EmailSender.sendByWebService(to, bcc, subject, body);
    }
	
}
