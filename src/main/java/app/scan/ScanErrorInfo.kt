package app.scan

/**
 * Why a scan failed, as the SDK reports it to its scan listeners.
 */
object ScanErrorInfo {
    /**
     * Sealed, so a when over these types needs no else branch.
     */
    sealed class ScanErrorType {
        /** Runtime permissions the scan needs and the user has not granted. */
        data class PermissionMissing(val permissions: List<String>) : ScanErrorType()

        /** The phone has no Bluetooth (or no Bluetooth Low Energy) to scan with. */
        object UnsupportedType : ScanErrorType()

        /** Bluetooth is there but switched off. */
        object UnavailableType : ScanErrorType()
    }
}
