// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin reads.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
