package com.albelor.xpos.bluetoothUtil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.albelor.xpos.MposLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM socket to the reader on the serial port profile. The connected socket is left in
 * {@link #socket}, and the outcome in ConnectionState: CONNECTED, or CONNECTED_FAIL.
 */
public class ConnectThread extends Thread {
    /**
     * The well-known serial port profile UUID; the reader must offer an RFCOMM service under it.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Shared by all instances; set only when connect() succeeds, so a failed attempt leaves the
     * earlier value in place.
     */
    public static BluetoothSocket socket;

    private final BluetoothDevice device;

    public ConnectThread(BluetoothDevice device) {
        this.device = device;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            BluetoothSocket connecting = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            connecting.connect();
            // Set before the volatile state write, so a thread that sees CONNECTED also sees this
            // socket.
            socket = connecting;
            ConnectionState.setState(ConnectionState.State.CONNECTED);
        } catch (IOException | SecurityException e) {
            MposLog.warn("[ConnectThread] connect failed: " + e);
            ConnectionState.setState(ConnectionState.State.CONNECTED_FAIL);
        }
    }
}
