/*
 * Reports the device as rooted when the build tags contain test-keys or when any of a fixed list
 * of su binary or Superuser paths exists. Any error thrown while checking gives false.
 */
package com.welvoro.remotesalestouch.utils;

import android.os.Build;

import java.io.File;

public class RootUtil {

	private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
			"/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

	public static boolean isDeviceRooted() {
		try {
			String tags = Build.TAGS;
			if (tags != null && tags.contains("test-keys")) {
				return true;
			}
			for (String path : SU_PATHS) {
				if (new File(path).exists()) {
					return true;
				}
			}
		} catch (Throwable e) {
			// sin acceso: no se considera rooteado
		}
		return false;
	}
}
