// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;
}
