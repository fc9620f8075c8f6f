/*
 * Reads BootReceiver's manifest meta-data and splits it into service class names. Callers get
 * null, never an empty array, when there is nothing to start.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the boot list: the meta-data "bootServices" of BootReceiver in the manifest, a
 * comma-separated list of service class names.
 */
public class PropertyHelper {
    private static final String BOOT_SERVICES = "bootServices";

    public static String[] getBootServices(Context context) {
        try {
            ActivityInfo info = context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, BootReceiver.class), PackageManager.GET_META_DATA);
            String services = info.metaData != null ? info.metaData.getString(BOOT_SERVICES) : null;
            if (services == null || services.trim().isEmpty()) return null;
            // The ends are trimmed first, then the split takes commas with any whitespace around
            // them, so " A , B,C " becomes ["A", "B", "C"].
            return services.trim().split("\\s*,\\s*");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("PropertyHelper", "BootReceiver no esta en el manifest");
            return null;
        }
    }
}
