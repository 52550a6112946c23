package cvm

import app.emv2.CvmResult

/**
 * Reads the cardholder verification from the kernel's TLV values; a value of the wrong size or
 * not hex throws IllegalStateException.
 */
object CvmResultParser {

    /**
     * CVM Results (9F34, 3 bytes): the method performed, in the low six bits of the first byte. PIN
     * covers offline and online PIN, with or without signature.
     */
    fun fromCvmResults(tlv9F34: String): CvmResult =
        when (byteAt(tlv9F34, 3, 0) and 0x3F) {
            // Masking drops the top two bits. For example "5F0000" gives 0x5F and 0x3F = 0x1F
            // (NO_CVM), and "420302" gives 0x02 (PIN).
            0x1F -> CvmResult.NO_CVM
            0x1E -> CvmResult.SIGNATURE
            in 0x01..0x05 -> CvmResult.PIN
            else -> CvmResult.UNKNOWN
        }

    /**
     * Outcome Parameter Set (DF8129, 8 bytes) of a contactless kernel: the CVM, in the high nibble
     * of the fourth byte.
     */
    fun fromOutcome(tlvDF8129: String): CvmResult =
        when (byteAt(tlvDF8129, 8, 3) and 0xF0) {
            // Only the high nibble of byte 3 counts. For example "0000002000000000" gives 0x20,
            // which is PIN.
            0x00 -> CvmResult.NO_CVM
            0x10 -> CvmResult.SIGNATURE
            0x20 -> CvmResult.PIN
            0x30 -> CvmResult.CONFIRMATION_CODE_VERIFIED
            else -> CvmResult.UNKNOWN
        }

    /**
     * The whole string is checked before reading, so index must stay below size. For example
     * "1F03" with size 3 throws.
     */
    private fun byteAt(hex: String, size: Int, index: Int): Int {
        check(hex.length == size * 2 && hex.all { Character.digit(it, 16) >= 0 }) { "Expected $size bytes of hex: $hex" }
        return hex.substring(index * 2, index * 2 + 2).toInt(16)
    }
}
