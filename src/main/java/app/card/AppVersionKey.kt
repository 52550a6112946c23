/*
 * Keys an EmvApplication by app, toKey() and an integer code, which all count towards equality and
 * hashing.
 */
package app.card

import app.emv2.EmvApplication

internal class AppVersionKey(
    override val app: String,
    override val appName: String? = null,
    val code: Int
) : EmvApplication {

    override fun equals(other: Any?): Boolean {
        if (other !is AppVersionKey) {
            return false
        }

        return app == other.app && toKey() == other.toKey() && code == other.code
    }

    override fun hashCode(): Int {
        return 31 * (31 * app.hashCode() + toKey().hashCode()) + code
    }

    override fun toString(): String {
        // The code is left out, so two keys that differ only in code print the same.
        return "$app,${toKey()}"
    }
}
