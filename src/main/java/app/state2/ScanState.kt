package app.state2

/**
 * Sealed class representing the overall scan lifecycle with a strongly-typed success payload [T].
 *
 * The type parameter [T] defines the kind of item included in the scan results.
 *
 * This model provides a stateless, type-safe way to observe the current state of a Bluetooth scan session:
 *
 * - [IdleState] — No scanning operation has started.
 * - [SuccessState] — Items have been successfully discovered.
 * - [ScanFailure] — Scanning failed due to permission issues, disabled services, or unsupported hardware.
 *
 * ### Error Handling
 * Errors are reported using [ErrorType], which distinguishes:
 * - Permission issues (missing runtime permissions).
 * - Device state issues (e.g., unsupported or unavailable Bluetooth).
 *
 * @see ScanState.SuccessState
 * @see ScanState.IdleState
 * @see ScanState.ScanFailure
 */
sealed class ScanState<T> {

    /**
     * Initial state when no scan has been initiated or the scan has been reset.
     */
    class IdleState<T> : ScanState<T>() {
        /**
         * Every IdleState instance prints the same text and no equals is defined, so two instances
         * compare unequal despite identical output.
         */
        override fun toString(): String = "IDLE"
    }

    /**
     * Indicates that one or more items have been discovered.
     *
     * @param list The list of scanned items of type [T].
     * @param scanning Indicates whether the scan is still active or has already completed.
     */
    class SuccessState<T>(
        val list: List<T>,
        val scanning: Boolean,
    ) : ScanState<T>() {
        /**
         * Only the size is printed, so logs never include the scanned items themselves.
         */
        override fun toString(): String = "Success isScanning:$scanning -> list size:${list.size}"
    }

    /**
     * Indicates that scanning failed for a known or unknown reason.
     *
     * @param type The reason for the failure (e.g., permission denied, Bluetooth off).
     * @param message Optional human-readable message describing the failure.
     */
    class ScanFailure<T>(
        val type: ErrorType,
        val message: String? = null,
    ) : ScanState<T>() {
        /**
         * A missing message prints as the text null.
         */
        override fun toString(): String = "Error type $type -> message: $message"
    }

    /**
     * Classification of possible scanning errors.
     */
    sealed class ErrorType {

        /**
         * Error due to missing device.
         * For example, device is not plugged in, not powered on.
         */
        object UnavailableType : ErrorType()

        /**
         * Error due to unsupported device hardware.
         * For example, device is not supported by the app or SDK.
         */
        object UnsupportedType : ErrorType()

        /**
         * Error due to missing one or more required permissions.
         *
         * @param listPermissionNeeded The list of permissions that were not granted and are required.
         */
        data class PermissionNotGiven(val listPermissionNeeded: List<String>) : ErrorType() {
            /**
             * Overrides the data class default only to print the permission list; equality still
             * compares the list contents.
             */
            override fun toString(): String {
                return "PermissionNotGiven(listPermissionNeeded=$listPermissionNeeded)"
            }
        }
    }

}
