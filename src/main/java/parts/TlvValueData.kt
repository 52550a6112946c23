package parts

import codec.hex.toHex

/**
 * The encoded parts of one TLV: its tag, header size (tag and length bytes), value bytes and the
 * whole encoding.
 */
class TlvValueData(
    val rawTag: String,
    val headerSize: Int,
    val bytes: ByteArray,
    val rawValue: ByteArray
) {
    /**
     * Counts the value bytes only, without the headerSize tag and length bytes.
     */
    val length: Int get() = bytes.size

    val value: String get() = bytes.toHex()
}
