/*
 * Holds one bit's location and state. The ordering sorts by byte ascending, then by bit descending
 * within a byte, then unset before set, so a sorted set lists bytes in order with the most
 * significant bit first.
 */
package bits

data class BitPosition(val byteIndex: Int, val bitIndex: Int, val set: Boolean) : Comparable<BitPosition> {
    override fun compareTo(other: BitPosition): Int {
        val byteIndexComp = byteIndex.compareTo(other.byteIndex)
        if (byteIndexComp != 0) return byteIndexComp

        // Within a byte, higher bits come first
        val bitIndexComp = other.bitIndex.compareTo(bitIndex)
        if (bitIndexComp != 0) return bitIndexComp

        // Two entries at the same spot with different states still compare unequal, so a TreeSet
        // keeps both.
        return set.compareTo(other.set)
    }

    val bitString: String get() = if (set) "1" else "0"

    fun describe(includeTotalIndex: Boolean, includeStateInfo: Boolean = true): String {
        // The flag only adds a comma after the byte number, giving "Byte 3, Bit 8 = 1" rather than
        // "Byte 3 Bit 8 = 1".
        val totalIndexPart = if (includeTotalIndex) "," else ""
        return if (includeStateInfo) {
            "Byte $byteIndex$totalIndexPart Bit $bitIndex = $bitString"
        } else {
            "Byte $byteIndex$totalIndexPart Bit $bitIndex"
        }
    }

    override fun toString(): String = describe(true)
}
