/*
 * Drives the card-data step of a card transaction. The first read of status posts a Sale, Refund
 * or Cancel state to events and returns a LiveData that starts at Loading. That state gets a
 * confirm function, which checks the card brand and posts Success or an error. It also gets a
 * reject function, which continues the reader with a default server response and then reports an
 * error carrying a ready state. isReady turns false once confirmation starts, and error messages
 * carry a factory that rebuilds this flow under another FlowVersion.
 */
package transaction

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import transactiontype.TransactionType
import app.logging.LogContextFactory
import app.card.CardBrand
import app.card.CardBrand2 as CardBrandType
import app.emv.response.ServerResponse
import app.once.OnceFunction
import app.once.OnceValue
import app.payment.model.TransactionTotal
import app.reader.info.ReaderInfo
import app.state.ReaderState.OnlineResultState
import app.state3.FlowVersion
import app.transaction2.CardTransactionConfirmation
import app.payment.ReaderState as TransactionError
import app.payment.Confirmation as TransactionResult
import app.payment.ReaderViewModel as TransactionStarter
import app.transaction4.TransactionState
import com.ixvaza.reader.model.card.CardData
import operation.Operation
import operation.completedSignal
import payment.getCardBrand
import payment.setCardBrand
import reader.ConfigurableReader

internal open class CardTransactionFlow(
    private val mIsTxAborted: () -> Boolean,
    private val version: FlowVersion,
    private val configurableReader: ConfigurableReader,
    private val readerResult: OnlineResultState,
    private val readerInfo: ReaderInfo,
    private val transactionTotal: TransactionTotal,
    private val transactionType: TransactionType,
    private val logContextFactory: LogContextFactory,
) : TransactionStarter {
    /**
     * Exposed read-only through events and written only with postValue from status.
     */
    @VisibleForTesting
    internal val flowState = MutableLiveData<TransactionState.CardDataTransactionState>()
    /**
     * Cleared by the confirmation step and never set back, so isReady reports false from then on.
     */
    private var cancellable = true
    /**
     * Passed into every MessageState error so its receiver can start a fresh flow for a given
     * version.
     */
    private val versionedFlowFactory = { version: FlowVersion ->
        copyWithVersion(version)
    }


    override fun isReady(): Boolean = cancellable
    override val events: LiveData<TransactionState.CardDataTransactionState>
        get() = flowState

    /**
     * Being lazy, the state is posted and the reject command created only on first read; later
     * reads return the same LiveData.
     */
    override val status: LiveData<Operation<TransactionError, TransactionResult>> by lazy {
        val result = MediatorLiveData<Operation<TransactionError, TransactionResult>>()
        result.value = Operation.Loading()
        // The reject path continues the reader with the default server response and, once that
        // signals completion, sets an Error holding a ReadyState.
        val finalResultCommand = OnceValue(version) {
            // addSource callbacks run on the main thread, so setting value directly is allowed
            // here.
            result.addSource(readerResult.continueWithOnlineResult(ServerResponse.defaultResponse()).completedSignal()) {
                result.value = Operation.Error(TransactionError.ReadyState(configurableReader))
            }
        }
        // All three types get identical arguments; only the state class differs, and the when is
        // exhaustive over TransactionType.
        val flow = when(transactionType){
            TransactionType.Sale -> TransactionState.CardDataTransactionState.SaleState(
                isTxAborted = mIsTxAborted,
                cardData = readerResult.card,
                confirmFn = createConfirmationStep(result = result),
                rejectFn = finalResultCommand,
                logContextFactory = logContextFactory,
            )
            TransactionType.Refund -> TransactionState.CardDataTransactionState.RefundState(
                isTxAborted = mIsTxAborted,
                cardData = readerResult.card,
                confirmFn = createConfirmationStep(result = result),
                rejectFn = finalResultCommand,
                logContextFactory = logContextFactory,
            )
            TransactionType.Cancel -> TransactionState.CardDataTransactionState.CancelState(
                isTxAborted = mIsTxAborted,
                cardData = readerResult.card,
                confirmFn = createConfirmationStep(result = result),
                rejectFn = finalResultCommand,
                logContextFactory = logContextFactory,
            )
        }

        // postValue delivers the state to events observers on the main thread later, not
        // synchronously.
        flowState.postValue(flow)
        result
    }

    @VisibleForTesting
    internal fun <ConfirmationType : CardTransactionConfirmation> createConfirmationStep(
        result: MutableLiveData<Operation<TransactionError, TransactionResult>>,
    ): OnceFunction<ConfirmationType, Unit> = OnceFunction(version) {
        // Set before the brand check, so the flow stays non-cancellable even when the check posts
        // an error.
        cancellable = false
        resolveCardBrand(result, it, configurableReader, readerResult, readerInfo, transactionTotal) {
            result.postValue(Operation.Success(it))
        }
    }

    /**
     * Only the version changes; because status is lazy, the copy starts a new flow with its own
     * LiveData and cancellable true.
     */
    fun copyWithVersion(version: FlowVersion): TransactionStarter =
        CardTransactionFlow(
            mIsTxAborted = mIsTxAborted,
            version = version,
            configurableReader = configurableReader,
            readerResult = readerResult,
            readerInfo = readerInfo,
            transactionTotal = transactionTotal,
            transactionType = transactionType,
            logContextFactory = logContextFactory,
        )

    override fun toString(): String {
        return "${this::class.simpleName}(transactionTotal=$transactionTotal, transactionType=$transactionType)"
    }

    /**
     * onResult runs only after validateCardBrand accepts a brand, which is first written onto the
     * confirmation so the Success result carries it.
     */
    private fun resolveCardBrand(
        transactionResult: MutableLiveData<Operation<TransactionError, TransactionResult>>,
        confirmation: CardTransactionConfirmation,
        configurableReader: ConfigurableReader,
        readerResult: OnlineResultState,
        readerInfo: ReaderInfo,
        transactionTotal: TransactionTotal,
        onResult: (TransactionResult) -> Unit,
    ) =
        validateCardBrand(
            transactionResult,
            confirmation,
            readerResult.card
        ) { brand ->
            confirmation.setCardBrand(brand)
            onResult(
                TransactionResult(
                    confirmation = confirmation,
                    configurableReader = configurableReader,
                    readerResult = readerResult,
                    readerInfo = readerInfo,
                    transactionTotal = transactionTotal,
                )
            )
        }



    private fun validateCardBrand(
        transactionResult: MutableLiveData<Operation<TransactionError, TransactionResult>>,
        confirmation: CardTransactionConfirmation,
        cardData: CardData,
        onCardBrand: (CardBrand) -> Unit,
    ) {
        val cardReaderBrand = cardData.cardBrand

        val confirmationCardBrand = confirmation.getCardBrand()

        // No brand supplied by the caller, so the brand reported by the card reader is used
        // instead.
        if (confirmationCardBrand == null) {
            // Neither side knows the brand, so an error is posted and onCardBrand is never called.
            if (cardReaderBrand == CardBrandType.UNKNOWN) {

                transactionResult.postValue(
                    Operation.Error(
                        TransactionError.MessageState(
                            configurableReader = configurableReader,
                            "Parameter cardBrand is mandatory on magnetic card transactions and EMV transactions using any Reader that isn't Tap To Phone",
                            versionedFlowFactory,
                        )
                    )
                )
            } else {
                // A null from fromNetwork means the reader brand has no matching CardBrand, which
                // becomes an unsupported-brand error naming it.
                val cardBrand = CardBrand.fromNetwork(network = cardReaderBrand)

                if (cardBrand != null) {

                    onCardBrand(cardBrand)
                } else {

                    transactionResult.postValue(
                        Operation.Error(
                            TransactionError.MessageState(
                                configurableReader = configurableReader,
                                message = BrandErrorFormatter.formatUnsupportedBrand(cardReaderBrand.name),
                                versionedFlowFactory,
                            )
                        )
                    )

                }
            }
        } else {
            // A supplied brand is rejected only if the reader knows the brand, the brand differs,
            // and the pair is not reader MASTERCARD with supplied MAESTRO. For example, reader
            // MASTERCARD with supplied MAESTRO passes, reader MAESTRO with supplied MASTERCARD
            // errors, and reader UNKNOWN accepts anything.
            if (
                cardReaderBrand != CardBrandType.UNKNOWN &&
                cardReaderBrand != confirmationCardBrand.type &&
                (cardReaderBrand != CardBrandType.MASTERCARD || confirmationCardBrand.type != CardBrandType.MAESTRO)

            ) {
                transactionResult.postValue(
                    Operation.Error(
                        TransactionError.MessageState(
                            configurableReader = configurableReader,
                            message = "Parameter cardBrand does not match read card. You can pass null if you want to support multiple brands",
                            versionedFlowFactory,
                        )
                    )
                )
            } else {
                // The supplied brand is used even when the reader reported one.
                onCardBrand(confirmationCardBrand)
            }
        }
    }

    /**
     * Builds the unsupported-brand message from the reader brand's enum name.
     */
    internal object BrandErrorFormatter {
        fun formatUnsupportedBrand(brand: String) = "Unsupported TransactionCardBrand: $brand"
    }

}
