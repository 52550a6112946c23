/*
 * Picks the default RandomSource by Android SDK level: level 34 or higher, or an unknown level,
 * gets PlatformRandomSource, and lower levels defer to the parent class. SdkVersion reads the
 * level once, by reflection.
 */
package app.compat

import util.compat.ThrowableSuppressionCompat
import platformrandom.PlatformRandomSource
import random.RandomSource

open class AndroidCompat : ThrowableSuppressionCompat() {
    override fun getDefaultSource(): RandomSource {
        return if (isSdkAtLeast(34)) {
            PlatformRandomSource()
        } else {
            super.getDefaultSource()
        }
    }

    fun isSdkAtLeast(requiredVersion: Int): Boolean {
        val current = SdkVersion.sdkInt
        // A null level passes every requirement, so code running off Android is treated as the
        // newest SDK.
        return current == null || current >= requiredVersion
    }

    // Reads the SDK level reflectively; stays null when not running on Android or when unreadable.
    object SdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            // A reading of zero or below is also turned into null by takeIf.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
