/*
 * Turns a single-bit mapping string into a BitMapping of byte index, bit index and expected state.
 * Any string that the whole pattern does not match is rejected.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders.bit

import java.util.regex.Matcher
import java.util.regex.Pattern
import bitmapping.BitMapping

/**
 * matches() has to succeed before group() is read. When it fails, an IllegalArgumentException
 * names the field.
 */
private fun requireMatch(field: String, pattern: Pattern, name: String): Matcher = pattern.matcher(field).run {
    require(matches()) { "Not a valid $name field mapping [$field]" }
    this
}

/**
 *  Parse a bit string representing extraction of a bit within a byte into a [BitMapping]
 */
fun parseSingleBit(bitString: String): BitMapping {
    val matcher = requireMatch(bitString, EmvBitStringParser.SINGLE_BIT_PATTERN, "enumerated")
    val byteIndex = matcher.group(1).toInt()
    val bitIndex = matcher.group(2).toInt()
    // Only "1" gives true.
    val bitState = matcher.group(3) == "1"
    return BitMapping(
        byteIndex = byteIndex,
        bitIndex = bitIndex,
        bitState = bitState
    )
}
