/*
 * Splits a hex string into two-character elements, each tagged with a running byte offset.
 */
package hexdump

internal data class HexDumpElement(
    val value: String,
    val byteOffset: Int
) {
    companion object {
        /**
         * Pairs are read from index 0 in steps of two, so an odd last character is dropped and an
         * empty string gives an empty list; "0aff" at offset 4 gives 0a at 4 and ff at 5.
         */
        fun parse(
            hexString: String,
            initByteOffset: Int
        ) = (0..hexString.length - 2 step 2)
            .fold(initByteOffset to emptyList<HexDumpElement>()) { (byteOffset, result), start ->
                val value = hexString.substring(start, start + 2)
                byteOffset + 1 to result + HexDumpElement(
                    value = value,
                    byteOffset = byteOffset
                )
            }.let { (_, elements) -> elements }
    }
}
