/*
 * Turns an approved gateway response into a cancel card state. The card and transaction data are
 * passed through as given, and only the response's authorization code goes into a new cancel
 * response.
 */
package emv.result

import app.payment.model.CancelResponseData
import app.transaction4.TransactionState.CardBoundState
import app.transaction4.TransactionState.CardBoundState.CancelCardState
import com.ixvaza.reader.model.card.CardData
import payment.gateway.GwTransactionResponse
import payment.transaction.TransactionData

class ApprovedOnlineResultFactory : ResultFactory {

    override fun create(approvedTxData: GwTransactionResponse, transactionCard: CardData, txData: TransactionData): CardBoundState {
        return CancelCardState(
            transactionCard,
            CancelResponseData(approvedTxData.authorizationCode),
            txData
        )

    }
}
