// Stand-in for the TSC printer SDK (no registry serves it): only what TSCPlugin calls.
// The printer is a paired Bluetooth device; it keeps the TSPL commands it was sent per address,
// answers "" (no answer) while the port is closed, "Printing Batch" while a label prints,
// otherwise "Ready".
package com.example.tscdll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

public class TSCActivity {
    private static final long PRINT_MILLIS = 300;
    private static final Map<String, StringBuilder> RECEIVED = new HashMap<>();
    private String port;
    private long printingUntil;

    public void openport(String address) {
        port = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || address == null) return;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) port = device.getAddress().toUpperCase();
        }
    }

    public void closeport() {
        port = null;
    }

    public void clearbuffer() {
        send("CLS");
    }

    public void setup(int width, int height, int speed, int density, int sensor, int sensorDistance, int sensorOffset) {
        send("SIZE " + width + " mm, " + height + " mm\r\nGAP " + sensorDistance + " mm, " + sensorOffset + " mm\r\nSPEED " + speed + "\r\nDENSITY " + density);
    }

    public void printerfont(int x, int y, String size, int rotation, int xMultiplication, int yMultiplication, String text) {
        send("TEXT " + x + "," + y + ",\"" + size + "\"," + rotation + "," + xMultiplication + "," + yMultiplication + ",\"" + text + "\"");
    }

    public void printlabel(int quantity, int copy) {
        if (send("PRINT " + quantity + "," + copy)) printingUntil = System.currentTimeMillis() + PRINT_MILLIS * quantity * copy;
    }

    public String status() {
        if (port == null) return "";
        return System.currentTimeMillis() < printingUntil ? "Printing Batch" : "Ready";
    }

    private boolean send(String command) {
        if (port == null) return false;
        synchronized (RECEIVED) {
            if (!RECEIVED.containsKey(port)) RECEIVED.put(port, new StringBuilder());
            RECEIVED.get(port).append(command).append("\r\n");
        }
        return true;
    }

    /** Every command the printer at this address has received. */
    public static String received(String address) {
        synchronized (RECEIVED) {
            StringBuilder text = RECEIVED.get(address.toUpperCase());
            return text == null ? "" : text.toString();
        }
    }
}
