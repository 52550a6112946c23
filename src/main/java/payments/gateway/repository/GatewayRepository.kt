/*
 * Declares the suspend operations a payment gateway backend offers. Sale, refund and cancel each
 * pair a make call taking a GwTransaction with a confirm call taking a Confirmation. Make calls
 * carry CardDataValue as RepositoryResponse's first type argument and return
 * GwTransactionResponse. Confirm calls carry RemoteError and return Unit.
 */
package payments.gateway.repository

import payment.gateway.Confirmation
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.CardDataValue
import payment.gateway.Reversal
import repository.core.RepositoryResponse
import app.remote.RemoteError

interface GatewayRepository {
    suspend fun dummy()

    suspend fun makeSale(payment: GwTransaction): RepositoryResponse<CardDataValue, GwTransactionResponse>

    suspend fun confirmSale(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit>

    suspend fun makeRefund(payment: GwTransaction): RepositoryResponse<CardDataValue, GwTransactionResponse>

    suspend fun confirmRefund(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit>

    suspend fun makeCancel(payment: GwTransaction): RepositoryResponse<CardDataValue, GwTransactionResponse>

    suspend fun confirmCancel(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit>

    /**
     * Takes its own Reversal type and has no confirm counterpart.
     */
    suspend fun makeReversal(reversal: Reversal): RepositoryResponse<RemoteError, Unit>
}
