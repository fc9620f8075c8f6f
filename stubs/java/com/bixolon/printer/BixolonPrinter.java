// Stand-in for the Bixolon printer SDK (no registry serves it): only what BixolonPlugin calls.
// The printer is a paired Bluetooth device; it answers through the Handler with the message codes
// the plugin reads, and keeps the text it was sent per address.
package com.bixolon.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BixolonPrinter {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_PRINT_COMPLETE = 8;
    public static final int MESSAGE_NETWORK_DEVICE_SET = 13;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int PROCESS_GET_STATUS = 2;
    public static final String KEY_STRING_DEVICE_NAME = "device_name";

    private static final Map<String, StringBuilder> RECEIVED = new HashMap<>();
    private final Handler handler;
    private BluetoothDevice device;

    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        this.handler = handler;
    }

    private static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    /** Answers MESSAGE_BLUETOOTH_DEVICE_SET with the paired devices, or null when there are none. */
    public void findBluetoothPrinters() {
        Set<BluetoothDevice> paired = adapter() == null ? null : adapter().getBondedDevices();
        handler.obtainMessage(MESSAGE_BLUETOOTH_DEVICE_SET, paired == null || paired.isEmpty() ? null : paired).sendToTarget();
    }

    /** No network printer answers here: after the timeout, an empty (null) set. */
    public void findNetworkPrinters(int timeout) {
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_NETWORK_DEVICE_SET, null), timeout);
    }

    public void connect(String address) {
        state(STATE_CONNECTING);
        device = null;
        if (adapter() != null && address != null) {
            for (BluetoothDevice paired : adapter().getBondedDevices()) {
                if (paired.getAddress().equalsIgnoreCase(address)) device = paired;
            }
        }
        if (device == null) {
            state(STATE_NONE);
            return;
        }
        state(STATE_CONNECTED);
        Message name = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle data = new Bundle();
        data.putString(KEY_STRING_DEVICE_NAME, device.getName());
        name.setData(data);
        name.sendToTarget();
    }

    public void disconnect() {
        device = null;
        state(STATE_NONE);
    }

    /** Answered only while connected: MESSAGE_READ, PROCESS_GET_STATUS, 0 (normal). */
    public void getStatus() {
        if (device != null) handler.obtainMessage(MESSAGE_READ, PROCESS_GET_STATUS, 0).sendToTarget();
    }

    /**
     * The alignment, attribute and size arguments are ignored in this stub, which keeps only the
     * text, whereas the Bixolon SDK uses them to format the printed text.
     */
    public void printDotMatrixText(String text, int alignment, int attribute, int size, boolean getResponse) {
        if (send(text) && getResponse) handler.obtainMessage(MESSAGE_PRINT_COMPLETE).sendToTarget();
    }

    public void lineFeed(int lines, boolean getResponse) {
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < lines; i++) feed.append('\n');
        if (send(feed.toString()) && getResponse) handler.obtainMessage(MESSAGE_PRINT_COMPLETE).sendToTarget();
    }

    /**
     * The body is empty in this stub: nothing is kept and no message is sent, whereas the Bixolon
     * SDK pulses the cash drawer on the given connector pin.
     */
    public void kickOutDrawer(int connectorPin) {
    }

    private boolean send(String text) {
        if (device == null) return false;
        synchronized (RECEIVED) {
            String key = device.getAddress().toUpperCase();
            if (!RECEIVED.containsKey(key)) RECEIVED.put(key, new StringBuilder());
            RECEIVED.get(key).append(text);
        }
        return true;
    }

    /** Everything the printer at this address has printed. */
    public static String received(String address) {
        synchronized (RECEIVED) {
            StringBuilder text = RECEIVED.get(address.toUpperCase());
            return text == null ? "" : text.toString();
        }
    }

    private void state(int state) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, 0).sendToTarget();
    }
}
