// Stand-in for the Zebra Link-OS SDK (no registry serves it): only what ZebraPlugin calls.
// The printers in reach are the paired Bluetooth devices.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.discoveryError("Bluetooth is not enabled");
            return;
        }
        // This stub lists every paired device, printer or not, with no scan, whereas Zebra's
        // discoverer searches for printers in range.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            handler.foundPrinter(new DiscoveredPrinter(device.getAddress()));
        }
        handler.discoveryFinished();
    }
}
