package com.albelor.xpos.bluetoothUtil;

/**
 * The state of the RFCOMM link to the reader. ConnectThread and ConnectedThread set it; the
 * Bluetooth transport waits on it while it opens the link.
 */
public class ConnectionState {
    public enum State {
        NOCONNECT,
        CONNECTING,
        CONNECTED,
        CONNECTED_FAIL,
        DISCONNECTED
    }

    /**
     * Volatile so a state set on a connect or read thread is seen by the thread waiting on it.
     */
    private static volatile State state = State.NOCONNECT;

    public static State getState() {
        return state;
    }

    public static void setState(State newState) {
        state = newState;
    }
}
