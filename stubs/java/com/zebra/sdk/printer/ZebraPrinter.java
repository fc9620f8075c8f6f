// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {
    PrinterStatus getCurrentStatus() throws ConnectionException;
}
