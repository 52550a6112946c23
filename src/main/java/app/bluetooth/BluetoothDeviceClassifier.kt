/*
 * Maps a Bluetooth device to a DeviceType by substrings of its name, checked in order: "MPOS"
 * gives Qpos, then "SR" gives AlbeLor, otherwise Unknown.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import app.device2.DeviceType

internal object BluetoothDeviceClassifier {
    fun classify(device: BluetoothDevice): DeviceType {
        val name = device.name!!

        if (name.contains("MPOS")) {
            return DeviceType.Qpos
        } else if (name.contains("SR")) {
            return DeviceType.AlbeLor
        }
        return DeviceType.Unknown
    }
}
