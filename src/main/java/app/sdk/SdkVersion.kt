/*
 * Reports the SDK extension version, returning 0 below Android R; the nested lookup holding the
 * newer API call runs only on R and above.
 */
package app.sdk

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

object SdkVersion {

    fun getExtensionVersion(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ExtensionLookup.readExtensionVersion()
        } else {
            0
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    object ExtensionLookup {

        // 1000000 is the AdServices extension id
        fun readExtensionVersion(): Int = SdkExtensions.getExtensionVersion(1000000)

    }

}
