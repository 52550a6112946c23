// Stand-in for the Albelor reader device (with AlbelorReader.kt): what the reader computes from the
// card it reads (standin.Presented.card): magnetic tracks, track 2 equivalent data, masked PAN,
// PIN block, KSNs, encrypted blocks and BER-TLV. Encrypted blocks are the data (padded with F to
// 8-byte blocks) XOR a SHA-256 stream of the KSN, so whoever holds the KSN can read them back.
package albelor.standin

import standin.CardHex
import standin.brandApp
import standin.serviceCode
import java.time.YearMonth

/** The presented card as the reader reads it: kind, pan, expiry (YYMM), pin, name, service code, apps. */
internal class AlbelorCard(card: Map<String, String>) {
    val kind = card["kind"].orEmpty().lowercase()
    val pan = card["pan"].orEmpty()
    val expiry = card["expiry"].orEmpty()
    val pin = card["pin"].orEmpty()
    val name = card["name"].orEmpty()
    val serviceCode = serviceCode(card)

    /** The EMV applications, (AID, label), in the card's order; without `apps`, the brand's one application. */
    val apps: List<Pair<String, String>> = (card["apps"] ?: brandApp(card["pan"].orEmpty())).split(',').map { it.trim() }
        .filter { it.isNotEmpty() }.map { it.split(':', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } } }

    /** The entry the card takes, as the reader's entry bits: insert 1, tap 2, swipe 4; none 0. */
    val entryBit = when (kind) {
        "chip" -> 1
        "contactless" -> 2
        "swipe" -> 4
        else -> 0
    }

    /** First six and last four digits shown, "*" between. */
    val maskedPan = pan.take(6) + "*".repeat((pan.length - 10).coerceAtLeast(0)) + pan.takeLast(4)

    /** Track 1 as the magnetic stripe holds it (text): B PAN ^ NAME ^ YYMM service code, discretionary data. */
    val track1 = "B$pan^$name^$expiry$serviceCode" + "0".repeat(10)

    /** Track 2 as the magnetic stripe holds it (text): PAN = YYMM service code, discretionary data. */
    val track2 = "$pan=$expiry$serviceCode" + "0".repeat(10)

    /** Track 2 equivalent data (tag 57): PAN D YYMM service code, F-padded. */
    val track2Equivalent = CardHex.padF(pan + "D" + expiry + serviceCode)

    /** Expiry as tag 5F24 holds it: YYMMDD, the month's last day. */
    val expiryDate = if (expiry.length == 4 && expiry.all(Char::isDigit)) {
        expiry + YearMonth.of(2000 + expiry.take(2).toInt(), expiry.drop(2).toInt().coerceIn(1, 12)).lengthOfMonth()
    } else expiry

    /** ISO 9564 format 0 PIN block of [pin] over the card's PAN (clear). */
    fun pinBlock(pin: String): String {
        val pinField = ("0" + pin.length.toString(16) + pin).padEnd(16, 'F')
        val panField = "0000" + pan.dropLast(1).takeLast(12).padStart(12, '0')
        return pinField.chunked(2).zip(panField.chunked(2))
            .joinToString("") { (a, b) -> "%02X".format(a.toInt(16) xor b.toInt(16)) }
    }
}
