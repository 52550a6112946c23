/*
 * Forwards each value to another collector through withContextUndispatched, with the target
 * context and a thread-context snapshot taken once when the collector is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

internal class UndispatchedCollector<T>(emitRef: FlowCollector<T>, private val context: CoroutineContext) : FlowCollector<T> {

    /**
     * Computed once here and reused by every emit.
     */
    private val oldState = threadContextElements(context)
    private val block: suspend (T) -> Unit = {
        emitRef.emit(it)
    }

    override suspend fun emit(value: T) = withContextUndispatched(context, value, oldState, block)
}
