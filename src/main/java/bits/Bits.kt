/*
 * Converts between hex strings and sorted sets of bit positions, and adds helpers for such sets.
 * fromHex numbers bytes from 1, the same numbering toHexString expects. So a set read by fromHex
 * and written back with the same byte count gives the same bytes.
 */
package bits

import codec.hex.toHex
import java.util.TreeSet
import kotlin.experimental.or

fun fromHex(hex: String): Set<BitPosition> = fromHexWithOffset(hex, 1)

/**
 * Expands every two hex digits into eight bit positions; bits are numbered 1 to 8
 * and bytes start at [byteOffset].
 */
fun fromHexWithOffset(hex: String, byteOffset: Int): Set<BitPosition> {
    val result = TreeSet<BitPosition>()
    for (hexByteIndex in 0 until hex.length step 2) {
        // An odd-length string makes substring throw, and non-hex digits make toInt throw.
        val byte = hex.substring(hexByteIndex, hexByteIndex + 2).toInt(16)
        val byteIndex = (hexByteIndex / 2) + byteOffset
        for (bitIndex in 7 downTo 0) {
            // The shift counts from 7 to 0 but is stored as bits 1 to 8, so "A0" yields bits 8 and
            // 6 set.
            val bitPosition = BitPosition(byteIndex, bitIndex + 1, ((byte shr bitIndex) and 1) == 1)
            result.add(bitPosition)
        }
    }
    return result
}

/**
 * reduce throws on an empty set.
 */
fun Set<BitPosition>.maxByte(): Int =
    this.map { it.byteIndex }.reduce { acc, i -> maxOf(acc, i) }

/**
 * Equality includes the set flag, so a bit that has the opposite state in other does not count as
 * contained.
 */
fun Set<BitPosition>.isSubsetOf(other: Set<BitPosition>): Boolean =
    this.intersect(other).size == this.size

fun Set<BitPosition>.toHexString(byteCount: Int): String {
    val byteArray = ByteArray(byteCount)
    this.forEach { bit ->
        if (bit.set) {
            // Byte 1 maps to array slot 0, and a byteIndex below 1 or above byteCount throws.
            byteArray[bit.byteIndex - 1] = byteArray[bit.byteIndex - 1] or (1 shl (bit.bitIndex - 1)).toByte()
        }
    }
    return byteArray.toHex()
}

fun Set<BitPosition>.joinToString(
    includeStateInfo: Boolean
): String {
    val sb = StringBuilder()
    this.forEach { bit ->
        if (sb.isNotEmpty()) sb.append(", ")
        sb.append(bit.describe(false, includeStateInfo))
    }
    return sb.toString()
}
