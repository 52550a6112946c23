/*
 * Runs one card payment against a gateway service and lets the caller later void or reverse it.
 * processCard builds a gateway transaction from the held reader request and the card, sends it,
 * and on success records the request's reference number. disconnect and confirm both depend on
 * that recorded number, so they only reach the gateway after a successful processCard. Gateway
 * failures become ReaderError or TransactionAckError values through the shared data handler and
 * the Credentials extensions, and each public method returns its outcome as LiveData of an
 * Operation.
 */
package app.gateway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.cardkey.EncryptedCardData
import app.device2.Device
import app.device2.DeviceType
import app.emv.response.ServerResponse
import app.emv.response.ServerTlvResponse
import app.payments.errors.PaymentException
import app.reader.info.ReaderInfo
import app.reader.viewmodel.CardReaderViewModel
import app.session.Credentials
import app.reader.request.ReaderRequest
import app.transaction3.TransactionProcessorResult
import com.ixvaza.reader.model.card.CardData
import com.google.gson.JsonObject
import gateway.GatewayService
import operation.Operation
import operation.mapError
import operation.mapSuccess
import operation.peekSuccess
import operation.postError
import operation.recoverErrorWith
import payment.getApplicationKey as requireApplicationKey
import payment.getRefNumber as requireRefNumber
import payment.gateway.CardDataValue
import payment.gateway.Confirmation
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.GwReversal as Reversal
import payment.gateway.GwSensitiveDataItem as SensitiveDataItem
import payment.transaction.FailureReason
import payment.transaction.ReaderError
import payment.transaction.TransactionAckError

class GatewayPaymentService(
    private val gatewayService: GatewayService,
    private val transactionData: ReaderRequest,
    private val gatewayTransactionDataHandler: GatewayTransactionDataHandler,
) : CardReaderViewModel {

    /**
     * Reference number of the last approved purchase, taken from the request rather than from the
     * gateway reply; it is null until processCard succeeds and is never cleared in this class.
     */
    private var lastSuccessId: String? = null

    /**
     * Hands the request to the handler once, at construction, so the handler's lateinit field is
     * set before any processCard call.
     */
    init {
        gatewayTransactionDataHandler.setTransactionData(transactionData)
    }

    override fun processCard(
        transactionCard: CardData,
        device: Device,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, TransactionProcessorResult>> {
        // Any PaymentException thrown synchronously here, including the unknown-device case,
        // becomes a ResponseError with an empty-data reference and the exception message instead
        // of escaping to the caller.
        return try {
            when (device.type) {
                DeviceType.Unknown -> {
                    throw PaymentException("Otros lectores no soportados")
                }
                else -> {
                    // The success value is observed without being changed, so that the reference
                    // number is kept for a later void or reversal.
                    sendPurchase(buildRequest(readerInfo, transactionCard)).peekSuccess { storeSuccessResponse(it) }
                }
            }
        } catch (e: PaymentException) {
            val response = MutableLiveData<Operation<ReaderError, TransactionProcessorResult>>()
            response.postError(ReaderError.ResponseError(gatewayTransactionDataHandler.createReference(), e.message))
            response
        }
    }

    private fun buildRequest(
        readerInfo: ReaderInfo,
        cardData: CardData,
    ): GwTransaction = GwTransaction.fromTransaction(
        transactionData,
        readerInfo,
        cardData,
    )

    private fun sendPurchase(
        request: GwTransaction,
    ): LiveData<Operation<ReaderError, TransactionProcessorResult>> {
        // Gateway errors arrive as CardDataValue and are mapped by the handler; successes become a
        // TransactionProcessorResult.
        return gatewayService.process(request)
            .mapError { processError -> handleProcessError(processError) }
            .mapSuccess { it.toGatewayResponse() }
    }

    private fun handleProcessError(processError: CardDataValue): ReaderError {
        return gatewayTransactionDataHandler.mapProcessError(processError)
    }

    /**
     * A null tlvs string becomes empty data, the server response is flagged true, and the raw
     * gateway reply is kept alongside it.
     */
    private fun GwTransactionResponse.toGatewayResponse() : TransactionProcessorResult {
        return TransactionProcessorResult(
            ServerResponse(ServerTlvResponse(tlvs ?: "", "8A023030"), true),
            this,
        )
    }

    /**
     * The result itself is ignored; the stored id comes from the request, so it matches what was
     * sent to the gateway.
     */
    private fun storeSuccessResponse(it: TransactionProcessorResult) {
        lastSuccessId = transactionData.transaction.requireRefNumber()
    }

    /**
     * Voids the last approved purchase. Without one, it returns LiveData already holding an Error,
     * because the Loading value is overwritten before return; setting value like this must happen
     * on the main thread.
     */
    override fun disconnect(): LiveData<Operation<TransactionAckError, Unit>> {
        val response = MutableLiveData<Operation<TransactionAckError, Unit>>(Operation.Loading())

        val lastSuccessId = this.lastSuccessId
        if (lastSuccessId != null) {
            // The confirmation pairs the request's application key with the stored reference
            // number.
            val id = transactionData.transaction.requireApplicationKey()
            return sendVoid(Confirmation(id, lastSuccessId))
        }

        response.value = Operation.Error(
            TransactionAckError("No previous success response found")
        )
        return response
    }

    private fun sendVoid(confirmation: Confirmation): LiveData<Operation<TransactionAckError, Unit>> {
        // Errors become text formatted as second then first; success carries no data.
        return gatewayService.confirm(confirmation)
            .mapError { it.toErrorMessage() }
            .mapSuccess { }
    }

    /**
     * Reverses the last approved purchase with the given reason and optional encrypted card data;
     * without a prior success it sends nothing and returns an immediate Error.
     */
    override fun confirm(
        reason: FailureReason?,
        cardData: EncryptedCardData?
    ): LiveData<Operation<TransactionAckError, Unit>> {

        val parent = lastSuccessId

        return if (parent != null) {
            sendReversal(buildReversalRequest(parent, reason, cardData))
        } else {
            MutableLiveData<Operation<TransactionAckError, Unit>>(
                Operation.Error(
                    TransactionAckError("No previous success response found")
                )
            )
        }
    }

    private fun sendReversal(reversal: Reversal): LiveData<Operation<TransactionAckError, Unit>> {
        // The recovery lambda yields an Error again, so a failed reversal still ends as Error,
        // with text formatted as first then second.
        return submitReversal(reversal)
            .recoverErrorWith { it.toReversalError() }
            .mapSuccess { }
    }

    private fun submitReversal(reversal: Reversal): LiveData<Operation<Credentials, Unit>> {
        return gatewayService.reverse(reversal)
    }

    private fun buildReversalRequest(
        parentRefNumber: String,
        reason: FailureReason?,
        cardData: EncryptedCardData?
    ): Reversal {
        return Reversal(
            json = JsonObject().apply { addProperty("applicationKey", transactionData.transaction.requireApplicationKey()) },
            parentRefNumber = parentRefNumber,
            reason = when (reason) {
                FailureReason.ChipDecline -> Reversal.ReversalReason.ChipDecline
                FailureReason.InvalidResponse -> Reversal.ReversalReason.InvalidResponse
                FailureReason.ProcessorTimeout -> Reversal.ReversalReason.ProcessorTimeout
                FailureReason.Timeout, null -> Reversal.ReversalReason.Timeout
                                   },
            refNumber = "${parentRefNumber}_reversal",
            reversalData = cardData?.let {
                listOf(
                    SensitiveDataItem(
                        SensitiveDataItem.SensitiveDataLabel.CARD_DATA,
                        GwTransaction.toEncryptedData(it)
                    )
                )
            }
        )
    }

    private fun Credentials.toErrorMessage(): TransactionAckError {

        // Only the Values case carries text; any other Credentials value throws here, inside the
        // error mapping.
        if (this !is Credentials.Values) {
            throw NoWhenBranchMatchedException()
        }

        // For example, first "E1" and second "Denied" give "Denied E1".
        return TransactionAckError("${this.second} ${this.first}")
    }

    private fun Credentials.toReversalError(): Operation<TransactionAckError, Unit> {

        if (this !is Credentials.Values) {
            throw NoWhenBranchMatchedException()
        }

        // The order is the reverse of toErrorMessage: first "E1" and second "Denied" give "E1
        // Denied".
        return Operation.Error(TransactionAckError("${this.first} ${this.second}"))
    }
}
