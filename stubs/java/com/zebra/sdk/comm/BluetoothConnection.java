// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
// The printer is a paired Bluetooth device; every byte written to it is kept per address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BluetoothConnection implements Connection {
    private static final Map<String, ByteArrayOutputStream> RECEIVED = new HashMap<>();
    private final String macAddress;
    private boolean open;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    /** The paired device at this address; null when Bluetooth is off or it is not paired. */
    private BluetoothDevice device() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || macAddress == null) return null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(macAddress)) return device;
        }
        return null;
    }

    /**
     * No Bluetooth link is opened in this stub: it only checks that the address is a paired device
     * and marks the connection open, whereas Zebra's BluetoothConnection opens a socket to the
     * printer.
     */
    public void open() throws ConnectionException {
        if (device() == null) throw new ConnectionException("Could not connect to device: " + macAddress);
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isConnected() {
        return open;
    }

    public String getFriendlyName() {
        BluetoothDevice device = device();
        return device == null ? null : device.getName();
    }

    public void write(byte[] data) throws ConnectionException {
        if (!open) throw new ConnectionException("The connection is not open");
        synchronized (RECEIVED) {
            if (!RECEIVED.containsKey(macAddress.toUpperCase())) RECEIVED.put(macAddress.toUpperCase(), new ByteArrayOutputStream());
            RECEIVED.get(macAddress.toUpperCase()).write(data, 0, data.length);
        }
    }

    /** Everything the printer at this address has received, as text. */
    public static String received(String macAddress) {
        synchronized (RECEIVED) {
            ByteArrayOutputStream bytes = RECEIVED.get(macAddress.toUpperCase());
            return bytes == null ? "" : bytes.toString();
        }
    }
}
