package gateway

import app.services.loadingOperationWithScope
import app.services.mapResult
import app.services.toState
import app.remote.RemoteError
import app.session.Credentials
import kotlinx.coroutines.CoroutineScope
import payment.gateway.CardDataValue
import payment.gateway.Confirmation
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.Reversal
import repository.core.RepositoryResponse

/**
 * Standard implementation of the [GatewayService] interface.
 *
 * This class is responsible for handling API calls related to a gateway service.
 * It provides methods for processing transactions, confirming transactions, and reversing transactions.
 *
 * @property processApiCall a lambda function that represents the API call for processing a transaction.
 * @property confirmApiCall a lambda function that represents the API call for confirming a transaction.
 * @property reverseApiCall a lambda function that represents the API call for reversing a transaction.
 * @property coroutineScope the app coroutine scope.
 */
class GatewayServiceImpl(
    private val processApiCall: suspend (GwTransaction) -> RepositoryResponse<CardDataValue, GwTransactionResponse>,
    private val confirmApiCall: suspend (Confirmation) -> RepositoryResponse<RemoteError, Unit>,
    private val reverseApiCall: suspend (Reversal) -> RepositoryResponse<RemoteError, Unit>,
    private val coroutineScope: CoroutineScope,
) : GatewayService {

    /**
     * Each call runs the API lambda inside coroutineScope and emits exactly one result to the
     * returned LiveData.
     */
    override fun confirm(confirmation: Confirmation) =
        loadingOperationWithScope<Credentials, Unit>(coroutineScope) { live ->
            // Remote errors are mapped to Credentials through toState.
            live.postValue(confirmApiCall(confirmation).mapResult { error -> error.toCredentials() })
        }

    override fun process(transaction: GwTransaction) =
        loadingOperationWithScope<CardDataValue, GwTransactionResponse>(coroutineScope) { live ->
            // Failures are turned into CardDataValue variants, so callers see errors in the same
            // type as card data.
            live.postValue(processApiCall(transaction).mapResult { error -> error.toCardDataValue() })
        }

    override fun reverse(reversal: Reversal) =
        loadingOperationWithScope<Credentials, Unit>(coroutineScope) { live ->
            // Shares the error mapping of confirm, so both expose failures as Credentials.
            live.postValue(reverseApiCall(reversal).mapResult { error -> error.toCredentials() })
        }

    /**
     * Converts the error of a [RepositoryResponse.Error] to a [CardDataValue].
     *
     * @return A [CardDataValue] representing the error.
     */
    private fun RepositoryResponse.Error<*, *>.toCardDataValue(): CardDataValue =
        when (this) {
            is RepositoryResponse.Error.RequestError -> error as CardDataValue
            is RepositoryResponse.Error.ResponseError -> CardDataValue.TrackCardData(message)
            is RepositoryResponse.Error.IoError -> CardDataValue.HashedCardData(reason.toString())
            is RepositoryResponse.Error.Authentication -> CardDataValue
                .TokenCardData("Authentication Error")
        }

    /**
     * Converts a [RepositoryResponse.Error] to [Credentials].
     */
    private fun RepositoryResponse.Error<RemoteError, Unit>.toCredentials(): Credentials = this.run { this.toState() }
}
