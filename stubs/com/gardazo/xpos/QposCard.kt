// Stand-in for the QPOS reader's vendor SDK and the reader device: what the reader computes from the
// card it reads (standin.Presented.card): tracks, masked PAN, PIN block, KSNs, encrypted blocks and
// the BER-TLV it hands over. Encrypted blocks are the data (padded with F to 8-byte blocks) XOR a
// SHA-256 stream of the KSN, so whoever holds the KSN can read them back.
package com.gardazo.xpos

import standin.CardHex
import standin.ReadCard
import java.time.YearMonth

/** The presented card as the reader reads it, with what this reader computes from it. */
internal class QposCard(card: Map<String, String>) : ReadCard(card) {
    /** The masked PAN as the reader's own tag holds it: "F" for hidden digits, F-padded. */
    val maskedPanF = CardHex.padF(maskedPan.replace('*', 'F'))

    /** Track 2 equivalent data (tag 57): PAN D YYMM service code, F-padded. */
    val track2 = CardHex.padF(pan + "D" + expiry + serviceCode)

    /** Track 1: B PAN ^ NAME ^ YYMM service code. */
    val track1 = "B$pan^$name^$expiry$serviceCode"

    /** Expiry as tag 5F24 holds it: YYMMDD, the month's last day. */
    val expiryDate get() = expiry + YearMonth.of(2000 + expiry.take(2).toInt(), expiry.drop(2).toInt()).lengthOfMonth()
}
