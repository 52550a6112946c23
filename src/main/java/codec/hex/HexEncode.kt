/*
 * Encodes bytes as upper-case hex, two characters per byte; for example, byte -1 masks to 255 and
 * becomes FF.
 */
package codec.hex

private fun Byte.toHexString(): String {
    val v = toInt() and 0xFF
    return HexDigits.hexDigits[v / 16].toString() + HexDigits.hexDigits[v % 16]
}

fun ByteArray.toHex(): String {
    return map { it.toHexString() }.joinToString("")
}
