package app.emv.response

import tlv.Tlv
import tlv.TlvEncoder

// The length is written as hex with at least two digits, in BER long form (81xx, 82xxxx) above
// 127 bytes.
fun Tlv.formatTlv(): String {
    // Example: a length of 10 gives "0A", and 200 gives "81C8".
    val prefixedLength = TlvEncoder.encodeLength(value()).uppercase()

    return tag() + prefixedLength + value()
}
