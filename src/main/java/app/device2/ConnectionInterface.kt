/*
 * Tells how a device is reached: Bluetooth by MAC, or unspecified.
 */
package app.device2

sealed class ConnectionInterface {
    class BluetoothConnection(val mac: String) : ConnectionInterface()
    object UnspecifiedConnection : ConnectionInterface()
}
