/*
 * Turns an SDK TransactionState into the flat map sent to Dart as a transaction event. toMap picks
 * a state name per subtype. It adds error fields for the two error states, and card and
 * authorization fields for the confirmation and request states, then puts the transaction id
 * first. cardState builds the name-and-card part that the confirmation and request branches share.
 */
package app.terminal

import card.CardData
import sdk.payment.TransactionState
import sdk.payment.TransactionState.ConfirmationState
import sdk.payment.TransactionState.TransactionRequestState

/**
 * Builds the "transaction" event: the transaction id, the state name the plugin's calls check for,
 * and what Dart needs at that state (the error, the card read, the authorization code).
 */
object TransactionStateMapper {

    /**
     * Error states add whatever keys TransactionErrorCode.toMap gives for their error. Request
     * states add the authorization code from their own payment, refund or cancel data.
     */
    fun toMap(transactionId: String, state: TransactionState): Map<String, Any?> {
        // This when is an expression without else, so it must cover every TransactionState
        // subtype; an unmapped subtype does not compile.
        val answer = when (state) {
            is TransactionState.DeviceRequiredState -> mapOf("state" to "DeviceRequired")
            is TransactionState.ProvideConfigState -> mapOf("state" to "ReadConfigRequired")
            is TransactionState.SelectEmvAppState -> mapOf("state" to "SelectEmvApp")
            is TransactionState.ErrorState ->
                mapOf("state" to "Error") + TransactionErrorCode.toMap(state.error)

            is TransactionState.RecoverableErrorState ->
                mapOf("state" to "RecoverableError") + TransactionErrorCode.toMap(state.error)

            is ConfirmationState.SaleConfirmationState -> cardState("ConfirmTransaction.Sale", state.cardData)
            is ConfirmationState.RefundConfirmationState -> cardState("ConfirmTransaction.Refund", state.cardData)
            is ConfirmationState.CancelConfirmationState -> cardState("ConfirmTransaction.Cancel", state.cardData)
            is TransactionRequestState.PaymentRequestState -> cardState("TransactionRequest.Sale", state.cardData) +
                    mapOf("authorizationCode" to state.paymentData.authorizationCode)

            is TransactionRequestState.RefundRequestState -> cardState("TransactionRequest.Refund", state.cardData) +
                    mapOf("authorizationCode" to state.refundData.authorizationCode)

            is TransactionRequestState.CancelRequestState -> cardState("TransactionRequest.Cancel", state.cardData) +
                    mapOf("authorizationCode" to state.cancelData.authorizationCode)
        }
        // Example: a SelectEmvAppState for id "t1" gives {"id": "t1", "state": "SelectEmvApp"}.
        return mapOf("id" to transactionId) + answer
    }

    /**
     * The card is sent masked, with the way it was read.
     */
    private fun cardState(name: String, card: CardData): Map<String, Any?> = mapOf(
        "state" to name,
        "card" to mapOf(
            "entryType" to when (card) {
                is CardData.SwipeCardData -> CardEntryType.Swipe
                is CardData.ChipCardData -> CardEntryType.fromSdk(card.readMode)
            }.name,
            "cardHolderName" to card.cardHolderName,
            "maskedPan" to card.maskedPan
        )
    )
}
