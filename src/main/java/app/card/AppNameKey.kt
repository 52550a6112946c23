/*
 * Wraps an app string and optional name as an EmvApplication. Equality, hash and text use app plus
 * toKey(), not appName directly.
 */
package app.card

import app.emv2.EmvApplication

internal class AppNameKey(
    override val app: String,
    override val appName: String?
) : EmvApplication {

    override fun equals(other: Any?): Boolean {
        if (other !is AppNameKey) {
            return false
        }

        // Two keys with different appName values still match if toKey() agrees.
        return app == other.app && toKey() == other.toKey()
    }

    override fun hashCode(): Int {
        return 31 * app.hashCode() + toKey().hashCode()
    }

    override fun toString(): String {
        return "$app,${toKey()}"
    }
}
