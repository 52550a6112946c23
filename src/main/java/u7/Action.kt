package u7

/**
 * A deferred action with no parameters that returns R.
 */
typealias Action<R> = () -> R
