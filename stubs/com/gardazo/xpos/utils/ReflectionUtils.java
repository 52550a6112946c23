// Stand-in for the QPOS vendor SDK's reflection helper (com.gardazo.xpos.utils.ReflectionUtils):
// Bluetooth bond calls made by name on the device's class.
package com.gardazo.xpos.utils;

import android.bluetooth.BluetoothDevice;

public class ReflectionUtils {

    public static boolean invokeIsBonded(Class<?> deviceClass, BluetoothDevice device) throws Exception {
        return (Integer) deviceClass.getMethod("getBondState").invoke(device) == BluetoothDevice.BOND_BONDED;
    }

    public static boolean invokeRemoveBond(Class<?> deviceClass, BluetoothDevice device) throws Exception {
        return (Boolean) deviceClass.getMethod("removeBond").invoke(device);
    }
}
