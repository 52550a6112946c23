/*
 * Answers permission queries by checking the given permission against this process's own pid and
 * uid through the Context.
 */
package app.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

class ContextPermissionChecker(private val context: Context) : PermissionChecker {

    override fun hasPermission(permission: String): Boolean {
        val result = context.checkPermission(permission, Process.myPid(), Process.myUid())
        return result == PackageManager.PERMISSION_GRANTED
    }

}
