package emv.tlv

/**
 * One TLV data object: its tag and value as hex text, and the value's length in bytes.
 */
interface TlvElement {
    val tag: String
    val value: String
    /**
     * Counts bytes, not hex digits: a value of "0100" has length 2.
     */
    val length: Int
}
