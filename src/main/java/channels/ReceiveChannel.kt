/*
 * Declares the receiving side of a channel: suspending or non-suspending receive, cancellation and
 * iteration.
 */
package channels

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ChannelIterator

interface ReceiveChannel<E> {
    suspend fun receive(): E
    fun cancel(cause: CancellationException?)
    fun tryReceive(): Any?
    fun iterator(): ChannelIterator<E>
}
