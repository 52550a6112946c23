package app.transaction5

import app.payments.transaction.Reader
import app.transaction2.CardTransactionConfirmation
import com.ixvaza.reader.model.card.CardData
import payment.gateway.GwTransactionResponse

data class GarviTraCompleted(
        val transactionResult: GwTransactionResponse,
        val transactionCard: CardData,
        val confirmation: CardTransactionConfirmation,
        val reader: Reader) {

    /**
     * The printed name differs from the class name, so logs show
     * "GarviTraCompletedSuccessfully" rather than the real class name.
     */
    override fun toString(): String {
        return "GarviTraCompletedSuccessfully(" +
                "transactionResult=$transactionResult, " +
                "transactionCard=$transactionCard, " +
                "confirmation=$confirmation, " +
                "reader=$reader)"
    }
}
