package app.emv.response

import tlv.Tlv

// The length is written as hex with at least two digits.
fun Tlv.formatTlv(): String {
    // Example: a length of 10 gives "A", padded to "0A".
    val length = length().toString(16).uppercase()
    val prefixedLength = if (length.length == 1) "0" + length else length

    return tag() + prefixedLength + value()
}
