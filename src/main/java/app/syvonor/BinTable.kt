/*
 * Holds a replaceable, insertion-ordered map from BINs to money limits.
 */
package app.syvonor

import app.card.Bin
import money.Money

class BinTable {
    private val table: MutableMap<Bin, Money> = LinkedHashMap()

    fun getEntries(): Map<Bin, Money> {
        // Returns the backing map itself, so later setEntries calls show through it.
        return table
    }

    fun setEntries(entries: Map<Bin, Money>) {
        table.clear()
        table.putAll(entries)
    }
}
