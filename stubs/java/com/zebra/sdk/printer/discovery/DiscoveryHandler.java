// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin implements.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
