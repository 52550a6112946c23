// Stand-in for the Albelor reader device (with AlbelorReader.kt): what the reader computes from the
// card it reads (standin.Presented.card): magnetic tracks, track 2 equivalent data, masked PAN,
// PIN block, KSNs, encrypted blocks and BER-TLV. Encrypted blocks are the data (padded with F to
// 8-byte blocks) XOR a SHA-256 stream of the KSN, so whoever holds the KSN can read them back.
package albelor.standin

import standin.CardHex
import standin.ReadCard
import java.time.YearMonth

/** The presented card as the reader reads it, with what this reader computes from it. */
internal class AlbelorCard(card: Map<String, String>) : ReadCard(card) {
    /** The entry the card takes, as the reader's entry bits: insert 1, tap 2, swipe 4; none 0. */
    val entryBit = when (kind) {
        "chip" -> 1
        "contactless" -> 2
        "swipe" -> 4
        else -> 0
    }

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
}
