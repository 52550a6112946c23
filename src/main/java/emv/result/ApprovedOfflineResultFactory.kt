/*
 * Turns an approved gateway response into a refund card state. The card and transaction data are
 * passed through as given, and only the response's authorization code goes into a new refund
 * response.
 */
package emv.result

import app.payment.model.RefundResponseData
import app.transaction4.TransactionState.CardBoundState
import app.transaction4.TransactionState.CardBoundState.RefundCardState
import com.ixvaza.reader.model.card.CardData
import payment.gateway.GwTransactionResponse
import payment.transaction.TransactionData

class ApprovedOfflineResultFactory : ResultFactory {

    override fun create(approvedTxData: GwTransactionResponse, transactionCard: CardData, txData: TransactionData): CardBoundState {
        return RefundCardState(
            transactionCard,
            RefundResponseData(approvedTxData.authorizationCode),
            txData
        )
    }
}
