package app.once

import app.state3.Version

/**
 * One-shot, version-checked function with typed input.
 *
 * Holds a lambda that maps [In1] to [T]. Safe to apply at most once; subsequent calls or stale versions throw
 * [StaleVersionException].
 *
 * @param In1 Input type for the function.
 * @param T Output type produced by the function.
 */
class OnceFunction<In1, T>(
    version: Version,
    val fn: (In1) -> T,
) : OnceBase<T>(version) {

    /**
     * Applies [input] to the wrapped function.
     *
     * @throws StaleVersionException if the version is no longer current or the function was already applied.
     */
    fun applyInput(input: In1): T = runOnce {
        // The input is captured here and passed to fn only after runOnce has checked the version
        // and set consumed.
        fn(input)
    }
}
