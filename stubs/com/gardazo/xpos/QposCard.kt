// Stand-in for the QPOS reader's vendor SDK and the reader device: what the reader computes from the
// card it reads (standin.Presented.card): tracks, masked PAN, PIN block, KSNs, encrypted blocks and
// the BER-TLV it hands over. Encrypted blocks are the data (padded with F to 8-byte blocks) XOR a
// SHA-256 stream of the KSN, so whoever holds the KSN can read them back.
package com.gardazo.xpos

import java.security.MessageDigest
import java.time.YearMonth

/** The presented card as the reader reads it: kind, pan, expiry (YYMM), pin, name, service code, apps. */
internal class QposCard(card: Map<String, String>) {
    val kind = card["kind"].orEmpty().lowercase()
    val pan = card["pan"].orEmpty()
    val expiry = card["expiry"].orEmpty()
    val pin = card["pin"].orEmpty()
    val name = card["name"].orEmpty()
    val serviceCode = card["servicecode"].orEmpty()

    /** The EMV applications, (AID, label), in the card's order; without `apps`, the brand's one application. */
    val apps: List<Pair<String, String>> = (card["apps"] ?: brandApp(card["pan"].orEmpty())).split(',').map { it.trim() }
        .filter { it.isNotEmpty() }.map { it.split(':', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } } }

    /** First six and last four digits shown, "*" between. */
    val maskedPan = pan.take(6) + "*".repeat((pan.length - 10).coerceAtLeast(0)) + pan.takeLast(4)

    /** The masked PAN as the reader's own tag holds it: "F" for hidden digits, F-padded. */
    val maskedPanF = Qpos.padF(maskedPan.replace('*', 'F'))

    /** Track 2 equivalent data (tag 57): PAN D YYMM service code, F-padded. */
    val track2 = Qpos.padF(pan + "D" + expiry + serviceCode)

    /** Track 1: B PAN ^ NAME ^ YYMM service code. */
    val track1 = "B$pan^$name^$expiry$serviceCode"

    /** Expiry as tag 5F24 holds it: YYMMDD, the month's last day. */
    val expiryDate = expiry + YearMonth.of(2000 + expiry.take(2).toInt(), expiry.drop(2).toInt()).lengthOfMonth()

    /** ISO 9564 format 0 PIN block of the card's PIN over its PAN (clear). */
    fun pinBlock(pin: String): String {
        val pinField = ("0" + pin.length.toString(16) + pin).padEnd(16, 'F')
        val panField = "0000" + pan.dropLast(1).takeLast(12).padStart(12, '0')
        return pinField.chunked(2).zip(panField.chunked(2))
            .joinToString("") { (a, b) -> "%02X".format(a.toInt(16) xor b.toInt(16)) }
    }
}

/** A chip's one application when the card names none: its brand's, by the PAN's first digit. */
private fun brandApp(pan: String) = when (pan.firstOrNull()) {
    '5', '2' -> "A0000000041010:MASTERCARD"
    '3' -> "A00000002501:AMEX"
    else -> "A0000000031010:VISA"
}

internal object Qpos {
    fun padF(hex: String) = if (hex.length % 2 == 1) hex + "F" else hex

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    fun asciiHex(text: String) = hex(text.toByteArray(Charsets.US_ASCII))

    fun sha(vararg parts: Any?): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())

    /** The hex data, F-padded to whole 8-byte blocks, XOR a SHA-256 stream of the KSN. */
    fun encrypt(dataHex: String, ksn: String): String {
        val data = dataHex.padEnd((dataHex.length + 15) / 16 * 16, 'F')
        val stream = (0..data.length / 64).joinToString("") { hex(sha(ksn, it)) }
        return data.indices.joinToString("") { ((data[it].digitToInt(16) xor stream[it].digitToInt(16))).toString(16) }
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
        while (out.sumOf { it.length } < hex.length) out += tagAt(hex, out.sumOf { it.length })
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
                val bytes = length - 0x80
                length = hex.substring(i, i + 2 * bytes).toInt(16)
                i += 2 * bytes
            }
            out += tag to hex.substring(i, i + 2 * length)
            i += 2 * length
        }
        return out
    }
}
