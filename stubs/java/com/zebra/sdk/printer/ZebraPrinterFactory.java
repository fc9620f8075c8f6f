// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
// The printer answers its status over the connection: ready while the link is open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(PrinterLanguage language, final Connection connection) {
        return new ZebraPrinter() {
            // This stub always reports ready while the connection is open, whereas Zebra's SDK
            // asks the printer for its real status.
            public PrinterStatus getCurrentStatus() throws ConnectionException {
                if (!connection.isConnected()) throw new ConnectionException("The connection is not open");
                PrinterStatus status = new PrinterStatus();
                status.isReadyToPrint = true;
                return status;
            }
        };
    }
}
