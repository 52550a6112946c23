/*
 * Wraps a remote gateway service for payment operations and reshapes its errors. Sale, cancel and
 * refund each run the gateway call through getMappedResult and then mapProcessResponse, which
 * turns a ProcessError into a CardDataValue chosen by its status code. For some 4xx errors that
 * lack meta messages, getDeferredError makes a second request to fetch the details. Reversal and
 * confirmation calls return the mapped result unchanged. The only state the class holds is
 * serviceGenerator.
 */
package payments.gateway.repository

import app.convert.getMappedResult
import app.network.ServiceGenerator
import app.remote.RemoteError
import com.ixvaza.payments.transaction.core.api.GatewayInterface
import payment.gateway.CardDataValue
import payment.gateway.Confirmation
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.ProcessError
import payment.gateway.Reversal
import repository.core.RepositoryResponse

class GatewayRepositoryApi(
    private val serviceGenerator: ServiceGenerator
) : GatewayRepository {

    /**
     * The custom getter calls createService on every access, so no service instance is cached in
     * this class.
     */
    private val gateway: GatewayInterface
        get() = serviceGenerator.createService(GatewayInterface::class.java)

    /**
     * Only forwards the call, and any result is discarded.
     */
    override suspend fun dummy() {
        gateway.dummy()
    }

    /**
     * Sale, cancel and refund differ only in the gateway method they call, and all three share the
     * same error mapping.
     */
    override suspend fun makeSale(transaction: GwTransaction): RepositoryResponse<out CardDataValue, GwTransactionResponse> {
        val response = gateway.makeSale(transaction).getMappedResult()
        return mapProcessResponse(response)
    }

    override suspend fun makeCancel(transaction: GwTransaction): RepositoryResponse<out CardDataValue, GwTransactionResponse> {
        val response = gateway.makeCancel(transaction).getMappedResult()
        return mapProcessResponse(response)
    }

    override suspend fun makeRefund(transaction: GwTransaction): RepositoryResponse<out CardDataValue, GwTransactionResponse> {
        val response = gateway.makeRefund(transaction).getMappedResult()
        return mapProcessResponse(response)
    }

    /**
     * Success data passes through as it is, and only errors are rewritten. temporaryCode joins
     * code and message with a space, so code "E1" and message "Declined" give "E1 Declined". A
     * null code or message prints as "null" in the string template.
     */
    private suspend fun <T : Any> mapProcessResponse(response: RepositoryResponse<ProcessError, T>): RepositoryResponse<CardDataValue, T> =
        when (response) {
            is RepositoryResponse.Success -> RepositoryResponse.Success(response.data)
            is RepositoryResponse.Error -> {
                response.mapError { processError: ProcessError ->

                    val temporaryCode = "${processError.code} ${processError.message}"

                    // Status 400 maps to RawCardData and 401 to TokenCardData. Statuses 402 to 499
                    // use meta messages or the link, and 504 is checked for Y100. Anything else,
                    // 500 included, becomes TrackCardData.
                    when (processError.statusCode) {
                        400 ->
                            CardDataValue.RawCardData(temporaryCode)

                        401 ->
                            CardDataValue.TokenCardData(temporaryCode)

                        // Without meta messages, the error details may have to be fetched from the given link
                        in 402 until 500  ->
                            if (processError.metaMessage == null || processError.metaMessageDescription == null)
                                // With no link, this returns TrackCardData. Otherwise the deferred
                                // lookup's result is used, and TrackCardData is only the fallback
                                // if that lookup returns null.
                                if (processError.link == null) CardDataValue.TrackCardData(temporaryCode)
                                else getDeferredError(processError.link, processError.code)
                                    ?: CardDataValue.TrackCardData(temporaryCode)
                            else
                                CardDataValue.MaskedCardData(
                                    "${processError.metaMessage} | ${processError.metaMessageDescription}",
                                    processError.code,
                                    processError.tlvs
                                )

                        // For 504, the message alone is used, not temporaryCode. A code such as
                        // "AY100B" contains Y100 and selects HashedCardData. A null code compares
                        // null == true, which is false, so it yields TrackCardData.
                        504 ->
                            if (processError.code?.contains("Y100") == true)
                                CardDataValue.HashedCardData(processError.message)
                            else
                                CardDataValue.TrackCardData(processError.message)

                        else ->
                            CardDataValue.TrackCardData(temporaryCode)
                    }
                }
            }
        }

    /**
     * Makes a second gateway request for the link. Because this when is an expression, it must
     * cover every response subtype it can receive, so each error kind gets its own CardDataValue.
     */
    private suspend fun getDeferredError(link: String, processErrorCode: String?): CardDataValue? =
        when (val response = gateway.getLinkErrorData(link).getMappedResult()) {
            is RepositoryResponse.Success -> response.data.run {
                // The fetched code goes first and the original process error code second, with the
                // message last. This order differs from the MaskedCardData call in
                // mapProcessResponse.
                CardDataValue.MaskedCardData(
                    this.code,
                    processErrorCode,
                    this.tlvs,
                    this.message
                )
            }

            is RepositoryResponse.Error.RequestError ->
                CardDataValue.TrackCardData("${response.error.title} ${response.error.message}")

            is RepositoryResponse.Error.Authentication -> CardDataValue.TokenCardData("Authentication Error")

            is RepositoryResponse.Error.ResponseError -> CardDataValue.TrackCardData(response.message)

            is RepositoryResponse.Error.IoError -> CardDataValue.TrackCardData(response.reason.toString())
        }

    /**
     * Reversal and confirmation calls skip the CardDataValue mapping and return RemoteError
     * results straight from getMappedResult.
     */
    override suspend fun makeReversal(reversal: Reversal): RepositoryResponse<RemoteError, Unit> =
        gateway.makeReversal(reversal).getMappedResult()

    override suspend fun confirmSale(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit> {
        return gateway.confirmSale(confirmation).getMappedResult()
    }

    override suspend fun confirmCancel(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit> {
        return gateway.confirmCancel(confirmation).getMappedResult()
    }

    override suspend fun confirmRefund(confirmation: Confirmation): RepositoryResponse<RemoteError, Unit> {
        return gateway.confirmRefund(confirmation).getMappedResult()
    }


}
