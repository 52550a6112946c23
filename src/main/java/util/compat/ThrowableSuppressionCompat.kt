/*
 * Adds a suppressed exception to a cause, calling Throwable.addSuppressed on SDK 19 or higher and
 * the parent's fallback below that.
 */
package util.compat

import util.throwable.ThrowableSuppressor

open class ThrowableSuppressionCompat : ThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object BuildVersion {
        val sdkInt: Int? = getAndroidSdkVersionIfInAndroid()

        private fun getAndroidSdkVersionIfInAndroid(): Int? {
            return try {
                // Reflection lets this run off Android, where any failure yields null.
                val buildVersionClass = Class.forName("android.os.Build\$VERSION")
                val sdkIntFieldValue = buildVersionClass.getField("SDK_INT").get(null)
                val sdkInt = if (sdkIntFieldValue is Int) sdkIntFieldValue.toInt() else null
                sdkInt?.takeIf { it > 0 }
            } catch (e: Throwable) {
                null
            }
        }
    }

    private fun isSdkAtLeast(apiLevel: Int): Boolean {
        val sdkInt = BuildVersion.sdkInt
        // A null level, meaning no positive Android SDK level was found, counts as supported.
        return (sdkInt == null) || (sdkInt >= apiLevel)
    }
}
