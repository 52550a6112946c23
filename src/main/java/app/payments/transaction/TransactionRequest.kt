/*
 * Holds the parameters of one card transaction: accepted read modes, timeout, amount, transaction
 * type, card insertion status and optional extra card data. Instances come only from the nested
 * Builder, whose setters each return the builder so calls chain, and build() checks the collected
 * values before calling the private constructor. Callers then use supportsReadMode to test whether
 * a given mode was enabled.
 */
package app.payments.transaction

import card.AdditionalCardData
import money.Money
import pos.reader.CardInsertionStatus
import readmode.ReadMode
import sdk.payment.TransactionType

class TransactionRequest private constructor(readModes: Set<ReadMode>,
                         val timeout : Long,
                         val amount : Money,
                         val transactionType: TransactionType,
                         val cardInsertionStatus: CardInsertionStatus,
                         val cardData: AdditionalCardData? = null) {

    private val readModeCount = readModes.size
    private val readModes : Set<ReadMode> = readModes

    fun supportsReadMode(readMode: ReadMode) : Boolean {
        return readModes.contains(readMode)
    }

    /**
     * Compares read modes, timeout, amount, type and card data; cardInsertionStatus is left out,
     * so requests differing only in it are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TransactionRequest)
            return false

        return readModes.equals(other.readModes)
                && timeout == other.timeout
                && amount == other.amount
                && transactionType == other.transactionType
                && cardData == other.cardData
    }

    /**
     * Multi-line summary; the extra card data is not printed.
     */
    override fun toString(): String {
        return "ReadModes: $readModes \nTimeout: $timeout \nAmount: ${amount.amount} \nTxType: $transactionType \nCardIns.Status: $cardInsertionStatus"
    }

    class Builder {
        private val readModes = HashSet<ReadMode>()
        /**
         * Used as the timeout when setTimeout is never called.
         */
        private var timeout : Long = 60000
        private var amount : Money? = null
        private var transactionType : TransactionType? = null
        /**
         * Stays NotInserted unless setCardInsertionStatus replaces it.
         */
        private var cardInsertionStatus = CardInsertionStatus.NotInserted


        fun setAmount(amount: Money) : Builder {
            this.amount = amount
            return this
        }


        fun setCardInsertionStatus(insertionStatus : CardInsertionStatus) : Builder {
            this.cardInsertionStatus = insertionStatus
            return this
        }

        fun setTransactionType(transactionType: TransactionType) : Builder {
            this.transactionType = transactionType
            return this
        }

        fun setTimeout(timeout : Long) : Builder {
            this.timeout = timeout
            return this
        }

        /**
         * Read modes go into a set, so enabling the same mode twice keeps one entry.
         */
        fun enableNfc() : Builder {
            this.readModes.add(ReadMode.Nfc)
            return this
        }

        fun enableSwipe() : Builder {
            this.readModes.add(ReadMode.Swipe)
            return this
        }

        fun enableChip() : Builder {
            readModes.add(ReadMode.Chip)
            return this
        }

        private var cardData : AdditionalCardData? = null

        /**
         * Stores the additional card data that the request is built with.
         */
        fun withOptions(cardData : AdditionalCardData?) : Builder {
            this.cardData = cardData
            return this
        }

        /**
         * Throws IllegalStateException when no read mode was enabled or no amount was set, and
         * checkNotNull also throws when no transaction type was set; e.g. enableNfc() and
         * setAmount without setTransactionType fails.
         */
        fun build() : TransactionRequest {
            if (readModes.isEmpty())
                throw IllegalStateException("At least 1 read mode must be set")

            // Copied into a local so the null check smart-casts it to Money for the constructor.
            val amount = this.amount
            if (amount == null)
                throw IllegalStateException("An amount must be set")

            return TransactionRequest(
                readModes,
                timeout,
                amount,
                checkNotNull(transactionType),
                cardInsertionStatus,
                cardData)
        }

    }

}
