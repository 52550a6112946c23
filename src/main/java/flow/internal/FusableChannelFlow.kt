/*
 * Channel flow over one upstream flow that keeps its context, capacity and overflow settings when
 * fused, and passes values straight through when collected.
 */
package flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class FusableChannelFlow<T>(
    flow: Flow<T>,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = -3,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlow<T, T>(flow, context, capacity, onBufferOverflow) {

    /**
     * Fusing builds a new instance over the same upstream with the given settings.
     */
    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): ChannelFlowBase<T> {
        return FusableChannelFlow(flow, context, capacity, onBufferOverflow)
    }

    /**
     * Upstream values reach the collector unchanged.
     */
    override suspend fun collectTo(collector: FlowCollector<T>) {
        flow.collect(collector)
    }
}
