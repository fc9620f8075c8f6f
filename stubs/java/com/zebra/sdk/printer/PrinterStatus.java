// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin reads.
package com.zebra.sdk.printer;

public class PrinterStatus {
    public boolean isReadyToPrint;
    public boolean isHeadOpen;
    public boolean isPaused;
    public boolean isPaperOut;
}
