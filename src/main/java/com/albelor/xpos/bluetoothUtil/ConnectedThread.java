package com.albelor.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.albelor.xpos.EmvTrader;
import com.albelor.xpos.MposLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Serves a connected socket: while {@link #running}, hands every run of bytes read from the reader
 * to the listener, and writes out the frames given to {@link #write(String)} as hex. A read error
 * while running is a lost link: CONNECTED_FAIL, told to the listener.
 */
public class ConnectedThread extends Thread {

    public interface Listener {
        void onStateChanged(ConnectionState.State state);

        void onDataReceived(byte[] data, int length);
    }

    /**
     * Starts false: the owner must set it true before start(), or run() returns at once.
     */
    public volatile boolean running = false;

    private final BluetoothSocket socket;
    private final Listener listener;
    private InputStream input;
    private OutputStream output;

    public ConnectedThread(BluetoothSocket socket, Listener listener) {
        this.socket = socket;
        this.listener = listener;
        setDaemon(true);
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            MposLog.warn("[ConnectedThread] no streams: " + e);
        }
    }

    @Override
    public void run() {
        // One buffer is reused for every read; the listener gets a copy cut to the bytes read,
        // e.g. 7 bytes read gives a 7-byte array.
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                int length = input.read(buffer);
                // -1 means the reader closed the stream; it is handled like any other read error.
                if (length < 0) {
                    throw new IOException("end of stream");
                }
                // Checked again so nothing is delivered once close() has cleared running during a
                // blocking read.
                if (length > 0 && running) {
                    listener.onDataReceived(Arrays.copyOf(buffer, length), length);
                }
            } catch (IOException e) {
                // After close() the read error caused by closing the socket finds running false
                // and is not reported as a lost link.
                if (running) {
                    running = false;
                    MposLog.warn("[ConnectedThread] link lost: " + e);
                    ConnectionState.setState(ConnectionState.State.CONNECTED_FAIL);
                    listener.onStateChanged(ConnectionState.State.CONNECTED_FAIL);
                }
            }
        }
    }

    /**
     * Writes the bytes of a hex string to the reader.
     */
    public void write(String hex) {
        try {
            // Failures are only logged; the caller is not told.
            output.write(EmvTrader.hexToBytes(hex));
            output.flush();
        } catch (IOException e) {
            MposLog.warn("[ConnectedThread] write failed: " + e);
        }
    }

    public void close() {
        // Cleared before the socket is closed so run() takes the resulting read error as a
        // requested stop.
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            MposLog.warn("[ConnectedThread] close: " + e);
        }
    }
}
