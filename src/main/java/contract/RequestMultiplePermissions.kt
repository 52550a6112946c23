/*
 * Requests runtime permissions through an activity result, and skips the launch when every
 * permission is already reported granted. getSynchronousResult is consulted first. If it returns
 * null, the Intent from createIntent is launched, and parseResult turns the returned arrays into a
 * map from permission to granted.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import v.a_2

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            // No permissions were requested, so it is "granted"
            return SynchronousResult(mapOf())
        }
        // Stops at the first permission whose a_2.a value is not PERMISSION_GRANTED, so one
        // missing grant forces a real request.
        for (permission in input) {
            if (a_2.a(context, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
        }
        // At this point, all the permissions have already been granted
        return SynchronousResult(input.associateWith { true })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A failed or cancelled result, or a missing extra, yields an empty map rather than false
        // entries.
        if (resultCode != Activity.RESULT_OK) return mapOf()
        if (intent == null) return mapOf()
        val permissions =
            intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return mapOf()
        val grantResults =
            intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return mapOf()

        // Pairs names with results by position, and zip drops any surplus: three names and two
        // results give two entries.
        return permissions.zip(grantResults.map { (it == PackageManager.PERMISSION_GRANTED) })
            .toMap()
    }

    companion object {
        private const val ACTION_REQUEST_PERMISSIONS =
            ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
        private const val EXTRA_PERMISSIONS =
            ("androidx.activity.result.contract.extra.PERMISSIONS")
        private const val EXTRA_PERMISSION_GRANT_RESULTS =
            ("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        /**
         * Needs no Context, and only the permission names go into the extras.
         */
        public fun createIntent(input: Array<String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, input)
        }
    }
}
