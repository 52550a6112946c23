package app.permission2

import pos.reader.Device

/**
 * A listener for receiving permission events.
 */

interface PermissionListener {

    /**
     * Called when all permissions have been granted.
     */

     fun onPermissionsGranted()

    /**
     * Called when one or more permissions are required
     * @param listPermissionNeeded A list of [Device]s the permissions are needed for
     */
    fun onPermissionsRequired(listPermissionNeeded: List<Device>)

    /**
     * Called when a permission request ends in an error
     *
     * @param permission The state of the permission request
     *
     * @param message The error message
     */
    fun onError(permission: PermissionState, message: String)

    /**
     * Status of permission request
     */
    sealed class PermissionState {

        /**
         * Represents that a permission has not been granted
         *
         * @param listPermissionNeeded The list of permissions that are not granted
         */
        data class PermissionNotGiven(val listPermissionNeeded: List<String>) : PermissionState()

        /**
         * Represents that a permission has been denied permanently
         */
        object PermanentlyDenied : PermissionState()

        /**
         * Represents that a permission has been denied temporarily
         */
        object Denied : PermissionState()

        /**
         * Represents that a permission has been granted
         */
        object Granted : PermissionState()
    }
}
