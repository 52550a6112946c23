/*
 * Wraps a Waiter and prints it with a WaiterEB prefix.
 */
package channels

import coroutines.Waiter

class ChannelWaiter(val channel: Waiter) {

    override fun toString(): String {
        return "WaiterEB($channel)"
    }
}
