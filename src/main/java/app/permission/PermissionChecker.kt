package app.permission

/**
 * Tells whether a runtime permission is granted.
 */
interface PermissionChecker {
    /**
     * permission is an Android permission name, such as Manifest.permission.BLUETOOTH_SCAN.
     */
    fun hasPermission(permission: String): Boolean
}
