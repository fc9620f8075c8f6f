/*
 * Resolves a class from its fully qualified name, logging and returning null instead of throwing
 * when the class is absent.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.util.Log;

public class ReflectionHelper {

    /** The class of that name, or null when it does not exist. */
    public static Class LoadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.d("ReflectionHelper", "No se encontro la clase " + className);
            return null;
        }
    }
}
