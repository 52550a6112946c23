package app.ixvaza

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/**
 * Asks Android for the runtime permissions the readers need (Bluetooth scan and link, location
 * for scans before API 31) that are not granted yet, then runs the block. A refused permission
 * shows up later as the scan's PermissionMissing.
 */
object Permissions {
    private const val REQUEST_CODE = 4201

    fun request(activity: Activity, block: () -> Unit) {
        val missing = permissions().filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Only missing permissions are asked for; when all are granted, no dialog shows.
        if (missing.isNotEmpty()) {
            activity.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        }
        // Runs at once, without waiting for the user's answer to the request.
        block()
    }

    /**
     * From API 31, Bluetooth uses BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need
     * location for scans.
     */
    private fun permissions(): List<String> = if (Build.VERSION.SDK_INT >= 31) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}
