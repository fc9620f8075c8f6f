/*
 * A ContentObserver on the external images collection runs on the main looper. For each change it
 * checks the image-read permission, looks up the file path of the changed URI, and calls the
 * listener when the lowercased path contains "screenshot". Without the permission, the listener
 * gets the denied callback instead. Calls to start and stop are paired: start registers only once,
 * and stop unregisters and clears the observer so that start can register again.
 */
package com.welvoro.screenshotdetection;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Watches the media store for new images and tells the listener when one of them is a
 * screenshot (its path names one).
 */
public class ScreenshotDetectionDelegate {

    public interface ScreenshotDetectionListener {
        void onScreenCaptured(String path);

        void onScreenCapturedWithDeniedPermission();
    }

    private final Activity activity;
    private final ScreenshotDetectionListener listener;
    private ContentObserver contentObserver;

    public ScreenshotDetectionDelegate(Activity activity, ScreenshotDetectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startScreenshotDetection() {
        // This guard keeps a second observer from being registered while one is active.
        if (contentObserver != null) return;
        // A main-looper handler makes onChange, and with it both listener callbacks, run on the UI
        // thread.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onImageAdded(uri);
            }
        };
        // With notifyForDescendants set to true, changes to individual image URIs below the
        // collection are delivered too.
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    public void stopScreenshotDetection() {
        if (contentObserver != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    private void onImageAdded(Uri uri) {
        // From Android 13 (TIRAMISU), reading images needs READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            listener.onScreenCapturedWithDeniedPermission();
            return;
        }
        String path = getImagePath(uri);
        // Locale.US keeps the lowercasing independent of the device language, so a path such as
        // .../Pictures/Screenshots/Screenshot_1.png matches.
        if (path != null && path.toLowerCase(Locale.US).contains("screenshot")) {
            listener.onScreenCaptured(path);
        }
    }

    private String getImagePath(Uri uri) {
        if (uri == null) return null;
        // try-with-resources closes the cursor. A null URI, an empty cursor or a query exception
        // all give null, and a null path raises no callback.
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
