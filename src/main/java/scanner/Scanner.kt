package scanner

/**
 * The plugin's view of a device scan.
 */
object Scanner {
    /**
     * Why a scan failed, as the plugin reports it on the scanner channel.
     */
    enum class ScanError {
        BluetoothOff,
        /**
         * Android can require location services on for a Bluetooth scan to return results.
         */
        LocationOff,
        BluetoothNotAvailable,
        Unknown
    }
}
