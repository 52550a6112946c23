package flow.internal

import kotlin.coroutines.resume

internal abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    /**
     * Grows by doubling from 2: a third collector with both slots taken grows the array to 4.
     */
    var slots: Array<S?>? = null // allocated when needed
        private set

    var nCollectors = 0
        private set // number of allocated (!free) slots

    private var nextIndex = 0 // oracle for the next free slot index

    @Suppress("UNCHECKED_CAST")
    fun allocateSlot(): S {
        // Actually create slot under lock
        synchronized(this) {
            // Allocate the slots
            var curSlots = slots
            if (curSlots == null) {
                curSlots = createSlotArray(2)
                slots = curSlots
            } else if (nCollectors >= curSlots.size) {
                curSlots = curSlots.copyOf(2 * curSlots.size)
                slots = curSlots
            }
            // Search starts at nextIndex and wraps to 0, so freed slots are reused before the end
            // is reached.
            var index = nextIndex
            var slot: S
            while (true) {
                slot = curSlots[index] ?: run {
                    val newSlot = createSlot()
                    curSlots[index] = newSlot
                    newSlot
                }
                index++
                if (index >= curSlots.size) index = 0
                // Try to allocate slot, retry if we fail (allocated slots can be freed concurrently)
                if ((slot as AbstractSharedFlowSlot<Any>).tryAllocate(this)) break
            }
            nextIndex = index
            nCollectors++
            return slot
        }
    }

    abstract fun createSlotArray(size: Int): Array<S?>

    @Suppress("UNCHECKED_CAST")
    fun freeSlot(slot: S) {
        // Release slot under lock
        val resumes = synchronized(this) {
            // With no collectors left, the search restarts from index 0.
            nCollectors--
            if (nCollectors == 0) nextIndex = 0
            (slot as AbstractSharedFlowSlot<Any>).takeResumes(this)
        }
        // Resume those that need to be resumed outside of the lock
        for (cont in resumes) cont?.resume(Unit)
    }

    abstract fun createSlot(): S
}
