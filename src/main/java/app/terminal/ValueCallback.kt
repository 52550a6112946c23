/*
 * A single-method callback that accepts one value, usable as a lambda.
 */
package app.terminal

internal fun interface ValueCallback<T> {
    fun accept(value: T)
}
