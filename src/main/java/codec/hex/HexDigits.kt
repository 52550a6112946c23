/*
 * Holds the upper-case hex alphabet that the encoder indexes by nibble value.
 */
package codec.hex

object HexDigits {
    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    val hexDigits: CharArray
        get() = HEX_DIGITS
}
