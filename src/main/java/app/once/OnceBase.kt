package app.once

import app.state3.Version

/**
 * Single-use value container tied to a specific [version].
 *
 * [runOnce] runs its function at most once, and only while [version] is current.
 * If the version is no longer current, or the container was already consumed,
 * any access results in a `StaleVersionException`.
 *
 * @param T The type of the value produced by this once-builder.
 */
abstract class OnceBase<T>(private val version: Version) {

    var consumed: Boolean = false

    /**
     * Executes [fn] exactly once for the given [version], propagating the result. Subsequent calls or
     * version mismatches throw `StaleVersionException`.
     */
    fun runOnce(fn: () -> T): T {
        // The staleness check runs before consumed is set, so a stale call leaves the flag
        // untouched; calling again after the version becomes current again would still succeed.
        if (!version.isCurrent() || consumed) throw StaleVersionException()
        // The flag is set before fn runs, so if fn throws the container stays consumed and a retry
        // throws StaleVersionException.
        consumed = true
        return fn()
    }

    /**
     * Marks this consumer as used without running the function. Use with care.
     */
    fun markConsumed() {
        // Later runOnce calls throw even though fn never ran.
        consumed = true
    }
}
