/*
 * Pairs a reader server response with the payment gateway's transaction response.
 */
package app.transaction3

import app.emv.response.ServerResponse
import payment.gateway.GwTransactionResponse

data class TransactionProcessorResult(
    val readerResponse: ServerResponse,
    val data: GwTransactionResponse
)
