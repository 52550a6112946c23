/*
 * Encodes TLV strings from hex text as tag, then the value's byte length, then the value.
 */
package tlv

internal class TlvEncoder {
    companion object {

        fun encodeTlv(tag: String, value: String): String = tag + encodeLength(value) + value

        fun encodeLength(value: String): String {

            // The byte count is half the hex character count. For example, 300 chars give 150,
            // which is hex "96"; since 150 > 127, the result is "81" + "96".
            val halfSize = value.length / 2

            return halfSize.toString(16).let {
                if (it.length % 2 == 1) {
                    "0$it"
                } else it
            }.let { hexSize ->
                if (halfSize <= 127) {
                    hexSize
                } else {
                    if (hexSize.length / 2 < 127) {
                        (0x80 or (hexSize.length / 2)).toString(16) + hexSize
                    } else {
                        throw RuntimeException("can't encode that number")
                    }
                }
            }
        }

    }
}
