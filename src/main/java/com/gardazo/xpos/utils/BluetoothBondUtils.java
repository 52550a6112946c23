/*
 * Wraps bond checks and changes on a BluetoothDevice behind null checks, so each method logs and
 * returns false for a null device instead of throwing. Bond state and bond removal go through
 * ReflectionUtils, and any exception there is logged and reported as false; createBond calls the
 * platform method directly.
 */
package com.gardazo.xpos.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class BluetoothBondUtils {
    private static final String LOG_TAG = "";

    public static boolean isBound(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(LOG_TAG, "boundDevice-->bluetoothDevice == null");
            return false;
        }
        try {
            return ReflectionUtils.invokeIsBonded(BluetoothDevice.class, bluetoothDevice);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isBound-->invokeIsBonded failed", e);
            return false;
        }
    }

    public static boolean createBond(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(LOG_TAG, "boundDeviceAPI-->bluetoothDevice == null");
            return false;
        }
        // Exceptions from the platform createBond are not caught here, unlike in the other two
        // methods.
        return bluetoothDevice.createBond();
    }

    public static boolean removeBond(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(LOG_TAG, "disBoundDevice-->bluetoothDevice == null");
            return false;
        }
        try {
            return ReflectionUtils.invokeRemoveBond(BluetoothDevice.class, bluetoothDevice);
        } catch (Exception e) {
            Log.e(LOG_TAG, "disBoundDevice-->invokeRemoveBond failed", e);
            return false;
        }
    }
}
