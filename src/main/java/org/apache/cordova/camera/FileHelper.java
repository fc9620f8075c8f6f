package org.apache.cordova.camera;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;

public class FileHelper {

    /**
     * MIME type of a file URI or path, from its extension; null when it has none or it is unknown.
     * cordova may be null.
     */
    public static String getMimeType(String uriString, CordovaInterface cordova) {
        String name = Uri.parse(uriString).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
