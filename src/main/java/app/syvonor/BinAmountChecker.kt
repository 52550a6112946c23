package app.syvonor

import app.card.Bin
import money.Money
import pin.PinDecider
import readmode.ReadMode

class BinAmountChecker(private val binTable: BinTable) : PinDecider {

    /**
     * Returns true for an NFC read whose amount is above the limit of the longest matching BIN prefix.
     * Otherwise returns false.
     */
    override fun decide(bin: Bin, amount: Money, readMode: ReadMode): Boolean {
        // The lookup runs before the read mode check, so a non-NFC read still walks the table
        // before returning false.
        val rule: Money? = findMatchingRule(bin, binTable.getEntries())

        if (readMode != ReadMode.Nfc) {
            return false
        }

        // A limit equal to the amount does not trigger; only a strictly larger amount does.
        return rule != null && rule.amount < amount.amount
    }

    // Shortens the BIN one digit at a time until a prefix with an entry in the table is found
    fun findMatchingRule(bin: Bin, entries: Map<Bin, Money>): Money? {
        var binCandidate = bin.aBin
        var match: Money? = null
        // With entries for "4" and "4111", BIN "41112222" tries "41112222", "4111222", "411122",
        // "41112", then matches "4111".
        while (binCandidate.isNotEmpty()) {
            if (entries[Bin(binCandidate)] != null) {
                match = entries[Bin(binCandidate)]
                // Clearing the candidate ends the loop, so the first hit (the longest prefix)
                // wins.
                binCandidate = ""
            } else {
                binCandidate = binCandidate.substring(0, binCandidate.length - 1)
            }
        }
        return match
    }
}
