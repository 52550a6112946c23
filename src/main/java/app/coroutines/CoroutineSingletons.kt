/*
 * Declares three internal enum constants naming coroutine suspension and resumption states.
 */
package app.coroutines

internal enum class CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED,
}
