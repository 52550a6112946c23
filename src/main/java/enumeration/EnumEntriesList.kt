package enumeration

import java.io.Serializable
import kotlin.collections.AbstractList

/**
 * Entries are read from the array passed in, so the list sees that array's contents as they stand
 * rather than a snapshot.
 */
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>,
    Serializable {

    override val size: Int get() = entries.size
    /**
     * Checks the range itself so the thrown message carries both the index and the size.
     */
    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    // An entry sits at its own ordinal, so no search is needed
    fun containsElement(element: T): Boolean = entries.getOrNull(element.ordinal) === element
    override fun contains(element: T): Boolean = containsElement(element)

    /**
     * Returns -1 when the slot at the element's ordinal holds a different instance, such as an
     * entry of an array that omits some constants.
     */
    fun indexOfElement(element: T): Int {
        val index = element.ordinal
        return if (entries.getOrNull(index) === element) index else -1
    }

    override fun indexOf(element: T): Int = indexOfElement(element)

    // Entries are unique, so the last index is the first one
    fun indexOfLastElement(element: T): Int = indexOf(element)

    override fun lastIndexOf(element: T): Int = indexOfLastElement(element)
}
