/*
 * Cordova plugin that switches the activity window's soft-keyboard mode between pan and resize
 * when JavaScript calls the matching action, applying the change on the UI thread and then
 * reporting success.
 */
package org.apache.cordova.plugins;

import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ChangeSoftInputMode extends CordovaPlugin {

  public void setAdjustPan() {
    Log.d("------->", "yuju");
    // Pan keeps the layout size and shifts the window so the focused field stays visible.
    cordova.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    Log.d("--->", "No peto");
  }

  public void setAdjustResize() {
    cordova.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) throws JSONException {
    if (action.equals("setAdjustPan")) {
      final ChangeSoftInputMode that = this;
      // Window changes must run on the UI thread, so execute returns true at once and the success
      // callback fires later.
      this.cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          that.setAdjustPan();
          callbackContext.success("done");
        }
      });

      return true;
    }
    if (action.equals("setAdjustResize")) {
      final ChangeSoftInputMode that = this;
      this.cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          that.setAdjustResize();
          callbackContext.success("done");
        }
      });

      return true;
    }

    // default return
    return false;
  }
}
