/*
 * Translates gateway error payloads into reader errors that carry a server response flagged false,
 * and keeps the reader request supplied by its owner. mapProcessError chooses the ReaderError kind
 * by CardDataValue subtype, and createReference builds the shared response that the payment
 * service also calls directly.
 */
package app.gateway

import app.emv.response.ServerResponse
import app.emv.response.ServerTlvResponse
import app.reader.request.ReaderRequest
import payment.gateway.CardDataValue
import payment.transaction.ReaderError

class GatewayTransactionDataHandler {

    private lateinit var transactionData: ReaderRequest

    /**
     * The when is an expression with no else branch, so every CardDataValue subtype needs its own
     * branch here. Only MaskedCardData puts data, its expiry, into the response, and only
     * HashedCardData builds its response itself with a different fixed tag.
     */
    fun mapProcessError(processError: CardDataValue) : ReaderError {
        return when (processError) {
            is CardDataValue.MaskedCardData -> {
                val response = createReference(processError.expiry)
                ReaderError.DetailedError(
                    response,
                    processError.value,
                    processError.maskedPan,
                    processError.cvv,
                )
            }

            is CardDataValue.TrackCardData ->
                ReaderError.ValidationError(createReference(), processError.value)

            is CardDataValue.RawCardData ->
                ReaderError.ResponseError(createReference(), processError.value)

            is CardDataValue.TokenCardData ->
                ReaderError.ProtocolError(createReference(), processError.value)

            is CardDataValue.HashedCardData ->
                ReaderError.DeviceError(
                    ServerResponse(ServerTlvResponse("", "8A025A33"), false),
                    processError.value,
                )
        }
    }

    /**
     * A null argument gives empty data; the response always uses the same fixed tag and is marked
     * false.
     */
    fun createReference(s: String? = null): ServerResponse {
        return ServerResponse(ServerTlvResponse(s ?: "", "8A023035"), false)
    }

    fun setTransactionData(input: ReaderRequest) {
        transactionData = input
    }


}
