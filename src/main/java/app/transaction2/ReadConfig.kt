/*
 * Holds the parameters for one card read; as a data class it compares all fields, and extra card
 * data defaults to null.
 */
package app.transaction2

import card.AdditionalCardData
import app.payment.model.TransactionTotal
import readmode.ReadMode
import pos.reader.CardInsertionStatus

data class ReadConfig(
    val timeoutInMills: Long,
    val readModes: Set<ReadMode>,
    val cardInsertionStatus: CardInsertionStatus,
    val transactionTotal: TransactionTotal,
    val additionalCardData: AdditionalCardData? = null,
)
