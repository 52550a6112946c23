/*
 * Decodes hex text to bytes, two characters per byte, and on to UTF-8 text.
 */
package codec.hex

fun String.fromHex(): ByteArray {
    return chunked(2).map {
        it.toInt(16).toByte()
    }.toByteArray()
}

fun String.hexToString(): String {
    return fromHex().toString(Charsets.UTF_8)
}
