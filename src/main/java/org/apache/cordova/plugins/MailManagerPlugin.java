/*
 * Stores an outgoing mail built from JavaScript arguments. The save action runs on the thread pool
 * and reports success or error based on the boolean result of Mail.save. save reads seven
 * positional values: address, CC, BCC, subject, body, an integer type and a file path. It combines
 * them with the class's fixed alternative receiver, a 0, the current date and two nulls.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.welvoro.mails.Mail;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MailManagerPlugin extends CordovaPlugin {
	private static final String LOG_TAG = "MailManagerPlugin";
	private final String alternativeReceiver = "android.mailer@mail.example";

	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing MailManager plugin");

		if ("save".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					if (save(data)) {
						callbackContext.success();
					} else {
						callbackContext.error("Mail no guardado");
					}
				}
			});
			return true;
		} else {
			Log.d(LOG_TAG, "Invalid action");
			return false;
		}
	}

	private Boolean save(JSONArray data) {

		try {
			// A missing index, or a non-numeric value at index 5, throws a JSONException. save
			// then returns false, and JavaScript receives the error callback.
			String address = data.getString(0);
			String addressCC = data.getString(1);
			String addressBCC = data.getString(2);
			String subject = data.getString(3);
			String body = data.getString(4);
			int type = data.getInt(5);
			String filePath = data.getString(6);

			// The current time is converted to java.sql.Date through its millisecond timestamp.
			Date now = new Date();
			Log.d(LOG_TAG, "Va a crear el objeto Mail");
			Mail mail = new Mail(address, addressCC, addressBCC, subject, body, alternativeReceiver, type, 0,
					new java.sql.Date(now.getTime()), null, null, filePath);
			Log.d(LOG_TAG, "Va a guardar el Mail creado");
			// The Mail is saved through the application context, so it does not depend on the
			// activity staying alive.
			return mail.save(cordova.getActivity().getApplicationContext());

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Fall\ufffd\ufffd en la creaci\ufffd\ufffdn del mail");
			return false;
		}
	}
}
