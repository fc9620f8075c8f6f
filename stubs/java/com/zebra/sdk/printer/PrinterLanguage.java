// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
package com.zebra.sdk.printer;

import java.util.Locale;

public enum PrinterLanguage {
    ZPL, CPCL, LINE_PRINT;

    public static PrinterLanguage getLanguage(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
