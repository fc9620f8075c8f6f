// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
