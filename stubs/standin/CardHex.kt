// Stand-in support, no host of its own: what the reader stand-ins (QPOS, Albelor) compute alike from
// the presented card: hex and TLV, the brand's application, and encrypted blocks (the data, padded
// with F to 8-byte blocks, XOR a SHA-256 stream of the KSN, so whoever holds the KSN can read them),
// and the brand's application and service code that the smart POS's stand-in reads too.
package standin

import java.security.MessageDigest

/** A chip's one application when the card names none: its brand's, by the PAN's first digit. */
internal fun brandApp(pan: String) = when (pan.firstOrNull()) {
    '5', '2' -> "A0000000041010:MASTERCARD"
    '3' -> "A00000002501:AMEX"
    else -> "A0000000031010:VISA"
}

/** The card's service code; a card that names none reads as 101 for a swipe, 201 otherwise. */
internal fun serviceCode(card: Map<String, String>) =
    card["servicecode"] ?: if (card["kind"]?.lowercase() == "swipe") "101" else "201"

internal object CardHex {
    fun padF(hex: String) = if (hex.length % 2 == 1) hex + "F" else hex

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    fun asciiHex(text: String) = hex(text.toByteArray(Charsets.US_ASCII))

    fun text(hex: String) = String(bytes(hex), Charsets.US_ASCII)

    fun sha(vararg parts: Any?): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())

    /** The hex data, F-padded to whole 8-byte blocks, XOR a SHA-256 stream of the KSN. */
    fun encrypt(dataHex: String, ksn: String): String {
        val data = dataHex.uppercase().padEnd((dataHex.length + 15) / 16 * 16, 'F')
        val stream = (0..data.length / 64).joinToString("") { hex(sha(ksn, it)) }
        return data.indices.joinToString("") { (data[it].digitToInt(16) xor stream[it].digitToInt(16)).toString(16) }
            .uppercase()
    }

    fun tlv(tag: String, value: String): String {
        val n = value.length / 2
        return tag + (if (n > 127) "81" else "") + "%02X".format(n) + value
    }

    /** The BER tag starting at [from]. */
    fun tagAt(hex: String, from: Int): String {
        var end = from + 2
        if (hex.substring(from, end).toInt(16) and 0x1F == 0x1F) {
            while (hex.substring(end, end + 2).toInt(16) and 0x80 != 0) end += 2
            end += 2
        }
        return hex.substring(from, end).uppercase()
    }

    /** A tag list ("505F209F26") split into its tags. */
    fun tags(hex: String): List<String> {
        val out = mutableListOf<String>()
        var at = 0
        while (at < hex.length) out += tagAt(hex, at).also { at += it.length }
        return out
    }

    /** BER-TLV into (tag, value); throws on malformed data. */
    fun parseTlv(hex: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var i = 0
        while (i < hex.length) {
            val tag = tagAt(hex, i)
            i += tag.length
            var length = hex.substring(i, i + 2).toInt(16)
            i += 2
            if (length > 0x80) {
                val count = length - 0x80
                length = hex.substring(i, i + 2 * count).toInt(16)
                i += 2 * count
            }
            out += tag to hex.substring(i, i + 2 * length)
            i += 2 * length
        }
        return out
    }
}
