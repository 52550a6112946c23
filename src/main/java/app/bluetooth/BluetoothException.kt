/*
 * Defines the sealed set of Bluetooth scan failures, each a RuntimeException with a fixed message,
 * so callers can catch one case or all of them together.
 */
package app.bluetooth

sealed class BluetoothException(message: String) : RuntimeException(message) {
    class AdapterNotFoundException : BluetoothException("BluetoothAdapterNotFound")

    class LowEnergyAdapterNotFoundException : BluetoothException("LowEnergyBluetoothAdapterNotFound")

    class LocationOffException : BluetoothException("Location is OFF")

    class BluetoothOffException : BluetoothException("Bluetooth is OFF")
}
