/*
 * Reports transcoding progress and outcome to one JavaScript callback. Each progress event sends
 * an OK result with a progress field and keeps the callback open. Completion sends a JSON
 * description of the output file and closes the callback, and failure closes it with an error
 * message. Cancellation only logs, so the callback gets no final answer in that case.
 */
package org.apache.cordova.camera;

import android.net.Uri;
import android.util.Log;

import com.otaliastudios.transcoder.TranscoderListener;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class TranscodeListener extends CordovaPlugin implements TranscoderListener {

    final CallbackContext callbackContext;
    final String outputFile;

    private static final String LOG_TAG = "TranscoderListener";

    public TranscodeListener(CallbackContext callbackContext, String outputFile) {
        this.callbackContext = callbackContext;
        this.outputFile = outputFile;
    }

    @Override
    public void onTranscodeProgress(double progress) {
        JSONObject progressObject = new JSONObject();
        try {
            progressObject.put("progress", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult progressUpdate = new PluginResult(PluginResult.Status.OK, progressObject);
        // Keeping the callback open lets later progress updates and the final success or error
        // reach the same JavaScript callback.
        progressUpdate.setKeepCallback(true);
        callbackContext.sendPluginResult(progressUpdate);
    }

    @Override
    public void onTranscodeCompleted(int successCode) {

        JSONObject response = new JSONObject();
        // outputFile is the path given at construction. The reply gives the file's name, file URI,
        // absolute path, MIME type, modification time in ms and size in bytes; a missing file
        // reports 0 for both time and size.
        File file = new File(outputFile);

        try {
            response.put("name", file.getName());
            response.put("fullPath", Uri.fromFile(file));
            response.put("absolutePath",file.getAbsolutePath());
            response.put("type", FileHelper.getMimeType(String.valueOf(Uri.fromFile(file)), cordova));
            response.put("lastModifiedDate", file.lastModified());
            response.put("size", file.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callbackContext.success(response);
    }

    @Override
    public void onTranscodeCanceled() {
        Log.d(LOG_TAG, "Transcoding cancelado");
    }

    @Override
    public void onTranscodeFailed(Throwable exception) {
        callbackContext.error("Error durante el transcoding: " + exception.getMessage());
    }
}
