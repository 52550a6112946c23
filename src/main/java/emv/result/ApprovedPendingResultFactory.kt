/*
 * Turns an approved gateway response into a payment card state. The card and transaction data are
 * passed through as given, and only the response's authorization code goes into a new payment
 * response.
 */
package emv.result

import app.payment.model.PaymentResponseData
import app.transaction4.TransactionState.CardBoundState
import app.transaction4.TransactionState.CardBoundState.PaymentCardState
import com.ixvaza.reader.model.card.CardData
import payment.gateway.GwTransactionResponse
import payment.transaction.TransactionData

class ApprovedPendingResultFactory : ResultFactory {

    override fun create(approvedTxData: GwTransactionResponse, transactionCard: CardData, txData: TransactionData): CardBoundState {
        return PaymentCardState(
            transactionCard,
            PaymentResponseData(approvedTxData.authorizationCode),
            txData
        )
    }
}
