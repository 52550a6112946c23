/*
 * Declares the payment gateway calls for processing, confirming and reversing transactions, each
 * returning LiveData of an Operation whose first type carries the failure value and second the
 * success result.
 */
package gateway

import androidx.lifecycle.LiveData
import app.session.Credentials
import operation.Operation
import payment.gateway.CardDataValue
import payment.gateway.Confirmation
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.Reversal

/**
 * Service that provides an API for the payment gateway
 */
interface GatewayService {

    /**
     * A failed process call reports a CardDataValue instead of a remote error.
     */
    fun process(transaction: GwTransaction): LiveData<Operation<CardDataValue, GwTransactionResponse>>

    fun confirm(confirmation: Confirmation): LiveData<Operation<Credentials, Unit>>

    fun reverse(reversal: Reversal): LiveData<Operation<Credentials, Unit>>
}
