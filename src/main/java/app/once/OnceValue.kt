package app.once

import app.state3.Version

/**
 * One-shot, version-checked result builder.
 *
 * Holds a supplier for a value and is invalidated when its version is no longer current.
 * Safe to read at most once; reading [value] when stale or already consumed throws [StaleVersionException].
 *
 * @param T The type of the value produced by this once-builder.
 */
class OnceValue<T>(
    version: Version,
    val fn: () -> T,
) : OnceBase<T>(version) {

    /**
     * Returns [T] for the current version exactly once.
     *
     * @throws StaleVersionException if the version is no longer current or the value was already read.
     */
    val value: T
        get() = runOnce(fn)
}
