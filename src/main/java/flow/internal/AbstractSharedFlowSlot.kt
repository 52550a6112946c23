/*
 * Slot contract for a shared flow: a flow claims the slot, and freeing it returns continuations to
 * resume.
 */
package flow.internal

import kotlin.coroutines.Continuation

/**
 * Slot of an [AbstractSharedFlow].
 */
internal abstract class AbstractSharedFlowSlot<F : Any> {
    abstract fun tryAllocate(flow: F): Boolean
    abstract fun takeResumes(flow: F): Array<Continuation<Unit>?>
}
