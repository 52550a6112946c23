package emv.result

import com.ixvaza.reader.model.card.CardData
import payment.gateway.GwTransactionResponse
import payment.transaction.TransactionData
import app.transaction4.TransactionState.CardBoundState

/**
 * Create result Object based on Approval with [GwTransactionResponse]
 */
interface ResultFactory {

    /**
     * Create Result object bases on the Authorization and the sucess transaction
     */
    fun create(approvedTxData: GwTransactionResponse, transactionCard: CardData, txData: TransactionData) : CardBoundState
}
