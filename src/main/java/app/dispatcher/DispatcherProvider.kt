package app.dispatcher

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Gives the dispatcher the scan service runs its work on.
 */
fun interface DispatcherProvider {
    /**
     * As a fun interface, a lambda such as { Dispatchers.IO } can serve.
     */
    fun dispatcher(): CoroutineDispatcher
}
