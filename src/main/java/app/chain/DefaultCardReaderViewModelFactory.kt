/*
 * Selects, from a reader request's transaction type, the gateway repository's make and confirm
 * calls and pairs them with its reversal call and the shared scope in a GatewayServiceImpl. The
 * request, that service and the data handler are then handed to a GatewayPaymentService, a new one
 * for each request.
 */
package app.chain

import app.gateway.GatewayPaymentService
import app.gateway.GatewayTransactionDataHandler
import app.reader.request.ReaderRequest
import app.reader.viewmodel.CardReaderViewModel
import app.reader.viewmodel.CardReaderViewModelFactory
import gateway.GatewayServiceImpl
import kotlinx.coroutines.CoroutineScope
import payments.gateway.repository.GatewayRepository
import transactiontype.TransactionType

/**
 * Builds the gateway view model of a transaction: its make and confirm calls follow the kind of
 * transaction (sales, refunds or annulments); reversals are common to all.
 */
class DefaultCardReaderViewModelFactory(
    private val gatewayRepository: GatewayRepository,
    private val gatewayTransactionDataHandler: GatewayTransactionDataHandler,
    private val coroutineScope: CoroutineScope,
) : CardReaderViewModelFactory {

    override fun createViewModel(readerRequest: ReaderRequest): CardReaderViewModel {
        val repository = gatewayRepository
        // The when is used as a value with no else branch, so it must cover every TransactionType;
        // a new type will not compile until it is given its calls.
        val gatewayService = when (readerRequest.type) {
            TransactionType.Sale -> GatewayServiceImpl(repository::makeSale, repository::confirmSale, repository::makeReversal, coroutineScope)
            TransactionType.Refund -> GatewayServiceImpl(repository::makeRefund, repository::confirmRefund, repository::makeReversal, coroutineScope)
            TransactionType.Cancel -> GatewayServiceImpl(repository::makeCancel, repository::confirmCancel, repository::makeReversal, coroutineScope)
        }
        // The returned view model is the GatewayPaymentService itself.
        return GatewayPaymentService(gatewayService, readerRequest, gatewayTransactionDataHandler)
    }
}
