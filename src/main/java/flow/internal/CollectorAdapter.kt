/*
 * Turns a SendChannel into a FlowCollector; each emit suspends until the channel accepts the
 * value.
 */
package flow.internal

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class CollectorAdapter<T>(val action: SendChannel<T>) : FlowCollector<T> {

    override suspend fun emit(value: T) =
        action.send(value)
}
