/*
 * Runs a computation only while the state is active; otherwise returns the fallback.
 */
package app.state3

interface StateHolder<T> {
    val state: State

    fun selectIfActive(selfDead: T, func: () -> T): T
        = if (state.isActive()) func() else selfDead
}
