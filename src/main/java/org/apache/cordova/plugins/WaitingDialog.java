/*
 * Shows and hides two progress dialogs at JavaScript's request. execute turns each action into a
 * local broadcast, "waitingDialog" for show and hide or "topWaitingDialog" for showTop and
 * hideTop, after registering that channel's receiver on first use. The receiver creates its dialog
 * lazily from the WebView's context and applies each change on the UI thread. The top dialog uses
 * a custom style and a spinner, and when it appears over a visible plain dialog it dismisses and
 * re-shows that one. The callback is answered without waiting for the dialog to change, and both
 * receivers are unregistered when the plugin is destroyed.
 */
package org.apache.cordova.plugins;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.remotesalestouch.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class WaitingDialog extends CordovaPlugin {
    /**
     * Created on the first broadcast on the "waitingDialog" channel, not cancelable by the user,
     * and reused afterwards.
     */
    private ProgressDialog waitingDialog = null;
    /**
     * Null until the first show or hide; initReceiver relies on that to register only once.
     */
    private BroadcastReceiver mMessageReceiver;

    /* TOP DIALOG */
    private ProgressDialog topWaitingDialog = null;
    /**
     * Same lifecycle as mMessageReceiver, for the "topWaitingDialog" channel.
     */
    private BroadcastReceiver topMessageReceiver;


    private void initReceiver() {
        if (this.mMessageReceiver == null) {
            final WaitingDialog me = this;

            this.mMessageReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (me.waitingDialog == null) {
                        me.waitingDialog = new ProgressDialog(me.webView.getContext());
                        me.waitingDialog.setCancelable(false);
                    }

                    try {
                        Bundle parameters = intent.getExtras();
                        // Any action other than "show" hides the dialog; a broadcast without
                        // extras throws here and is only logged.
                        if ("show".equals(parameters.getString("action"))) {
                            this.showWaitingDialog(parameters.getString("text"));
                        } else {
                            this.hideWaitingDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void showWaitingDialog(final String text) {
                    Runnable dialogRunnable = new Runnable() {
                        public void run() {
                            me.waitingDialog.setMessage(text);

                            // setMessage runs every time, so a repeated show only changes the text
                            // of the visible dialog.
                            if (!me.waitingDialog.isShowing()) {
                                me.waitingDialog.show();
                            }
                        }
                    };
                    me.cordova.getActivity().runOnUiThread(dialogRunnable);
                }

                public void hideWaitingDialog() {
                    Runnable dialogRunnable = new Runnable() {
                        public void run() {
                            try {
                                // Hiding a dialog that is not showing does nothing.
                                if (me.waitingDialog.isShowing()) {
                                    me.waitingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    me.cordova.getActivity().runOnUiThread(dialogRunnable);
                }
            };

            LocalBroadcastManager.getInstance(webView.getContext())
                    .registerReceiver(
                            mMessageReceiver,
                            new IntentFilter("waitingDialog")
                    );
        }
    }

    private void initReceiverToTopWaitingDialog() {
        if (this.topMessageReceiver == null) {
            final WaitingDialog me = this;

            this.topMessageReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (me.topWaitingDialog == null) {

                        // Unlike the plain dialog, this one uses R.style.CustomDialogStyle and a
                        // spinner.
                        me.topWaitingDialog = new ProgressDialog(me.webView.getContext(), R.style.CustomDialogStyle);
                        me.topWaitingDialog.setCancelable(false);
                        me.topWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    }

                    try {
                        Bundle parameters = intent.getExtras();
                        if ("showTop".equals(parameters.getString("action"))) {
                            this.showWaitingDialog(parameters.getString("text"));
                        } else {
                            this.hideWaitingDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void showWaitingDialog(final String text) {
                    Runnable dialogRunnable = new Runnable() {
                        public void run() {
                            me.topWaitingDialog.setMessage(text);

                            if (!me.topWaitingDialog.isShowing()) {
                                me.topWaitingDialog.show();

                                // Only when the top dialog first appears: a visible plain dialog
                                // is dismissed and shown again after it.
                                if (me.waitingDialog != null && me.waitingDialog.isShowing()) {
                                    me.waitingDialog.dismiss();
                                    me.waitingDialog.show();
                                }
                            }
                        }
                    };
                    me.cordova.getActivity().runOnUiThread(dialogRunnable);
                }

                public void hideWaitingDialog() {
                    Runnable dialogRunnable = new Runnable() {
                        public void run() {
                            try {
                                if (me.topWaitingDialog.isShowing()) {
                                    me.topWaitingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    me.cordova.getActivity().runOnUiThread(dialogRunnable);
                }
            };

            LocalBroadcastManager.getInstance(webView.getContext())
                    .registerReceiver(
                            topMessageReceiver,
                            new IntentFilter("topWaitingDialog")
                    );
        }
    }

    /**
     * The receivers hold this plugin and its WebView, so they go when the activity does.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(topMessageReceiver);
    }

    /**
     * Handles show, hide, showTop and hideTop; any other action sends no broadcast but still
     * reports success and returns true.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {

        Log.d("WaitingDialog", "WaitingDialog is executed");
        Intent broadCastIntent = null;

        switch (action) {
            case "show":
            case "hide":
                // The receiver is registered before the broadcast is sent, so the first show or
                // hide already has a listener.
                this.initReceiver();

                broadCastIntent = new Intent("waitingDialog");
                broadCastIntent.putExtra("action", action);

                if ("show".equals(action)) {
                    String text;

                    try {
                        // Argument 0 is the message; if it is missing or unreadable, "Please wait"
                        // is shown.
                        text = data.getString(0);
                    } catch (Exception e) {
                        LOG.d("WaitingDialog", "Text parameter not valid, using default");
                        text = "Please wait";
                    }

                    broadCastIntent.putExtra("text", text);
                }

                break;

            case "showTop":
            case "hideTop":
                this.initReceiverToTopWaitingDialog();

                broadCastIntent = new Intent("topWaitingDialog");
                broadCastIntent.putExtra("action", action);

                if ("showTop".equals(action)) {
                    try {
                        data.getString(0);
                    } catch (Exception e) {
                        LOG.d("WaitingDialog", "Text parameter not valid, using default");
                    }

                    // The top dialog always gets an empty message; argument 0 is read only to log
                    // when it is missing.
                    broadCastIntent.putExtra("text", "");
                }

                break;
        }

        if (broadCastIntent != null) {
            LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(broadCastIntent);
        }

        // Succeeds as soon as the broadcast is queued, without waiting for the dialog to change.
        callbackContext.success();

        return true;
    }
}
