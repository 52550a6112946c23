/*
 * Forwards Waiter segment registration to a lateinit PendingWaiter, which must be assigned before
 * registerSegment runs.
 */
package channels

import coroutines.PendingWaiter
import coroutines.Waiter
import segments.Segment

class ChannelDelegate<E>: Waiter {
    lateinit var delegate: PendingWaiter<DeviceLink<out E>>

    override fun registerSegment(segment: Segment<*>, index: Int) {
        delegate.registerSegment(segment, index)
    }
}
