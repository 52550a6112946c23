/*
 * Collects a flow on a coroutine scope built from the given executor and hands each value to a
 * callback. One Job is kept per callback in a map guarded by a lock. Calling disconnect cancels
 * that job and frees the callback for a later connect.
 */
package window.java.adapter

import callbacks.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Adapts a [Flow] to a [Callback] such that coroutine computations will be
 * canceled when the callback is unregistered.
 */
internal class CallbackToFlowAdapter {
    /**
     * Keyed by the callback's equals and hashCode.
     */
    private val jobs = mutableMapOf<Callback<*>, Job>()
    private val lock = ReentrantLock()

    fun <T> connect(executor: Executor, consumer: Callback<T>, flow: Flow<T>) {
        lock.withLock {
            // A callback that is already connected is ignored, so a second flow for it is never
            // collected.
            if (jobs[consumer] == null) {
                jobs[consumer] = CoroutineScope(executor.asCoroutineDispatcher()).launch {
                    // The job stays in the map after the flow ends or fails, so connect does
                    // nothing for that callback until disconnect.
                    flow.collect { consumer.accept(it) }
                }
            }
        }
    }

    fun disconnect(consumer: Callback<*>) {
        lock.withLock {
            jobs[consumer]?.cancel()
            jobs.remove(consumer)
        }
    }
}
