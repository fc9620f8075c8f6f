/*
 * Shows, hides and queries the on-screen keyboard for the Cordova WebView, and adjusts the
 * WebView's layout. Each action in execute calls one method directly and reports success at once,
 * even where that method only posts work to the UI thread. Keyboard visibility is inferred from
 * how much shorter the WebView is than the screen once the status bar is subtracted.
 */
package org.apache.cordova.plugins;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SoftKeyBoard extends CordovaPlugin{

    public SoftKeyBoard() {
    }

    /**
     * Asks the input method to show the keyboard for the WebView without forcing it, then
     * dispatches a focus key press and release on the UI thread.
     */
    public void showKeyBoard() {

        InputMethodManager mgr = (InputMethodManager) this.cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(this.webView.getView(), InputMethodManager.SHOW_IMPLICIT);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // send focus key
                cordova.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_FOCUS));
                cordova.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
            }
        });
    }

    public void hideKeyBoard() {

        // Skips the hide request when the height check reports no keyboard.
        if (this.isKeyBoardShowing()) {

            // Se esconde el teclado
            InputMethodManager inputManager = (InputMethodManager) this.cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.webView.getView().getWindowToken(), 0);
        }
    }


    /**
     * Treats a gap of more than 100 pixels as an open keyboard. For example, with a screen of
     * 1920, a status bar of 72 and a WebView of 1848, the gap is 0 and the result is false. With a
     * WebView of 1000 the gap is 848 and the result is true. Any exception gives false.
     */
    public boolean isKeyBoardShowing () {

        try {

            int screenHeight = this.cordova.getActivity().getResources().getDisplayMetrics().heightPixels;
            int diff = screenHeight - getStatusBarHeight() - this.webView.getView().getHeight();

            if (100 < diff) {
                return true;
            } else {
                return false;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Sets the WebView's layout height back to MATCH_PARENT and requests a new layout, both on the
     * UI thread, so any fixed height is undone.
     */
    public void adjustScreen() {

        final SoftKeyBoard me = this;

        Runnable adjustRunnable = new Runnable() {
            @Override
            public void run() {
                me.webView.getView().getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
                me.webView.getView().requestLayout();
            }
        };

        this.cordova.getActivity().runOnUiThread(adjustRunnable);
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels and returns 0 when the resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.cordova.getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.cordova.getActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets the window's soft input state to hidden on the UI thread. The change applies to the
     * whole activity window, not just the WebView.
     */
    public void keepSoftInputHidden () {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if(action.equals("show")) {
            this.showKeyBoard();
            callbackContext.success("done");
            return true;
        }

        if(action.equals("hide")) {
            this.hideKeyBoard();
            callbackContext.success();
            return true;
        }

        if(action.equals("adjustScreen")) {
            this.adjustScreen();
            callbackContext.success();
            return true;
        }

        if (action.equals("isShowing")) {
            boolean showing = this.isKeyBoardShowing();
            // Sends "true" or "false" as a string.
            callbackContext.success(Boolean.toString(showing));
            return true;
        }

        if (action.equals("keepSoftInputHidden")) {
            this.keepSoftInputHidden();
            callbackContext.success();
            return true;
        }

        return false;
    }
}
