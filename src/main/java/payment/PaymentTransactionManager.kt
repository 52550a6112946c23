/*
 * Tracks one current card transaction controller and hands new ones to callers through an Either
 * callback. processTransaction gets PaymentDependencies from a holder that onStart creates and
 * onStop resets. startTransaction then either builds a controller directly, or first aborts the
 * current one and builds the new one only after its state reports an Aborted error.
 * createTransaction registers a shared forever-observer, and an error or card-bound state clears
 * the current slot.
 */
package payment

import androidx.lifecycle.Observer
import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import app.config4.ConfigProvider
import app.transaction2.TransactionResult
import app.transaction4.CardTransactionController
import app.transaction4.TransactionState
import either.Either
import app.payments.errors.AbortException
import app.payments.errors.TransactionInProgressException
import app.factory.TransactionFactory
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.di4.SharedModule
import org.koin.core.component.inject
import app.reader2.ReaderService
import payment.transaction.TransactionData
import emv.result.ApprovedOfflineResultFactory
import emv.result.ApprovedOnlineResultFactory
import emv.result.ApprovedPendingResultFactory
import connection.warmup.SessionStore
import app.transaction.CardTransactionImpl
import types.TransactionType
import app.reader.viewmodel.CardReaderViewModelFactory

object PaymentTransactionManager {

	/**
	 * Koin resolves each field lazily from SharedModule on first read, so a missing binding fails
	 * at that access rather than at construction.
	 */
	class PaymentDependencies : KoinComponentBase(SharedModule) {
		val transactionService: ReaderService by inject()
		val paymentRepository: CardReaderViewModelFactory by inject()
		val configProvider: ConfigProvider by inject()
		val loggerFactory: LogContextFactory by inject()
		val networkClient: TransactionFactory by inject()
		val sessionStore: SessionStore by inject()
	}

	/**
	 * Replaced at each startTransaction and null before the first one; every use is a safe call,
	 * so logging is skipped while it is null.
	 */
	private var transactionLogger: BufferedLogContext? = null
	/**
	 * The controller that transactionStateObserver watches; set by createTransaction and cleared
	 * by finishCurrentTransaction.
	 */
	private var currentTransaction: CardTransactionController? = null

	/**
	 * A single shared instance, so finishCurrentTransaction removes exactly the observer that
	 * createTransaction added.
	 */
	private val transactionStateObserver = Observer<TransactionState> { cardTransactionState ->
		onTransactionStateChanged(cardTransactionState)
	}

	/**
	 * Used when the existing transaction refused to abort, so the caller gets a failure instead of
	 * a controller.
	 */
	fun reportNoTransaction(transactionResultFn: (Either<Exception, CardTransactionController>) -> Unit) {
		transactionResultFn(Either.Failure(TransactionInProgressException()))
	}

	/**
	 * With no current transaction the new controller is reported at once. Otherwise the report
	 * waits for the old one's Aborted state, or becomes a TransactionInProgressException failure
	 * if abort throws AbortException.
	 */
	fun startTransaction(transactionResultFn: (Either<Exception, CardTransactionController>) -> Unit, transactionData: TransactionData, injectedData: PaymentDependencies) {
		transactionLogger = injectedData.loggerFactory.createForLevel("TransactionFactory", LogLevel.Info)
		transactionLogger?.logMessage("Requesting new transaction")
		currentTransaction?.let { transaction ->
			transactionLogger?.logMessage("Already exists a current transaction, creating a new one")
			abortCurrentTransaction(transaction, onAborted =
			{
				createTransactionAndReport(
						transactionResultFn,
						transactionData,
						injectedData
				)
			},
					abortFailed =
					{
						reportNoTransaction(transactionResultFn)
					}
			)
		} ?: run {
			transactionResultFn(Either.Success(createTransaction(
					transactionData,
					injectedData = injectedData
			)
			))
		}
	}

	private fun createDependencies(): PaymentDependencies = PaymentDependencies()

	/**
	 * Built from createDependencies; onStart and onStop drive create and reset, and
	 * processTransaction reaches the instance through use.
	 */
	private val dependencies: ComponentHolder<PaymentDependencies> = ComponentHolder { createDependencies() }


	/**
	 * Creates a transaction for [transactionData] once the dependencies are available
	 * and reports the result to [transactionResultFn].
	 */
	fun processTransaction(transactionData: TransactionData, transactionResultFn: (Either<Exception, CardTransactionController>) -> Unit) {
		dependencies.use { injectedData ->
			startTransaction(transactionResultFn, transactionData, injectedData)
		}
	}

	/**
	 * Sets up the dependencies used to create transactions
	 */
	fun onStart() {
		dependencies.create()
	}

	/**
	 * Releases the dependencies used to create transactions
	 */
	fun onStop() {
		dependencies.reset()
	}

	/**
	 * Both an error and a card-bound state end tracking of the transaction; any other state leaves
	 * it current.
	 */
	private fun onTransactionStateChanged(cardTransactionState: TransactionState) {
		when (cardTransactionState) {
			is TransactionState.ErrorState -> finishCurrentTransaction()
			is TransactionState.CardBoundState -> finishCurrentTransaction()
		}
	}

	/**
	 * A temporary observer added only while aborting. Any state other than an ErrorState carrying
	 * TransactionResult.Aborted becomes null through the as? cast and hits the empty else branch.
	 * On Aborted it unregisters itself before running onAborted, so it gets no later states.
	 */
	private class TransactionStateObserver(private val transaction: CardTransactionController,
	                                       private val onAborted: () -> Unit) : Observer<TransactionState> {
		override fun onChanged(value: TransactionState) {
			when ((value as? TransactionState.ErrorState)?.error) {
				is TransactionResult.Aborted -> {
					transactionLogger?.logMessage("Transaction aborted")
					transaction.state.removeObserver(this)
					onAborted.invoke()
				}
				else -> {}
			}
		}
	}

	/**
	 * Matches the no-current-transaction path of startTransaction and serves as the onAborted step
	 * once the old transaction has aborted.
	 */
	fun createTransactionAndReport(transactionResultFn: (Either<Exception, CardTransactionController>) -> Unit,
	                                       transactionData: TransactionData,
	                                       injectedData: PaymentDependencies) {
		transactionResultFn(Either.Success(createTransaction(
				transactionData,
				injectedData = injectedData
		)))
	}

	fun createTransaction(transactionData: TransactionData, injectedData: PaymentDependencies): CardTransactionController {

		// All three branches pass the same dependencies and differ only in result factory: Sale
		// gets ApprovedPendingResultFactory, Refund gets ApprovedOfflineResultFactory and Cancel
		// gets ApprovedOnlineResultFactory. Because when is used as an expression, it must cover
		// every TransactionType.
		val transaction = when (transactionData.type) {
			TransactionType.Sale -> {
				CardTransactionImpl(transactionData,
						transactionService = injectedData.transactionService,
						paymentRepository = injectedData.paymentRepository,
						configProvider = injectedData.configProvider,
						loggerFactory = injectedData.loggerFactory,
						transactionFactory = injectedData.networkClient,
						sessionStore = injectedData.sessionStore,
						resultFactory = ApprovedPendingResultFactory()).also {
					transactionLogger?.logMessage("Transaction created")
				}
			}
			TransactionType.Refund -> {
				CardTransactionImpl(transactionData,
						transactionService = injectedData.transactionService,
						paymentRepository = injectedData.paymentRepository,
						configProvider = injectedData.configProvider,
						loggerFactory = injectedData.loggerFactory,
						transactionFactory = injectedData.networkClient,
						sessionStore = injectedData.sessionStore,
						resultFactory = ApprovedOfflineResultFactory()).also {
					transactionLogger?.logMessage("Transaction created")
				}
			}
			TransactionType.Cancel -> {
				CardTransactionImpl(transactionData,
						transactionService = injectedData.transactionService,
						paymentRepository = injectedData.paymentRepository,
						configProvider = injectedData.configProvider,
						loggerFactory = injectedData.loggerFactory,
						transactionFactory = injectedData.networkClient,
						sessionStore = injectedData.sessionStore,
						resultFactory = ApprovedOnlineResultFactory()).also {
					transactionLogger?.logMessage("Transaction created")
				}
			}
		}

		// observeForever is not tied to a lifecycle, so the observer stays registered until
		// finishCurrentTransaction removes it.
		currentTransaction = transaction
		transaction.state?.observeForever(transactionStateObserver)

		return transaction
	}

	private fun abortCurrentTransaction(transaction: CardTransactionController, onAborted: () -> Unit, abortFailed: () -> Unit) {
		// The observer is registered before abort() is called, so an Aborted state set while
		// abort() runs is still seen.
		val observer = TransactionStateObserver(transaction, onAborted)
		transaction.state.observeForever(observer)
		try {
			transactionLogger?.logMessage("Aborting current transaction")
			// Only AbortException is handled here; any other exception propagates to the caller of
			// startTransaction.
			transaction.abort()
		} catch (exception: AbortException) {
			onAbortFailed(abortFailed, transaction, observer)
		}
	}

	/**
	 * Undoes the abort attempt by dropping the temporary observer and clearing the current slot,
	 * so the next request creates a transaction directly. It then reports the failure.
	 */
	private fun onAbortFailed(abortFailed: () -> Unit, transaction: CardTransactionController, observer: Observer<TransactionState>) {
		transactionLogger?.logMessage("Current transaction cannot be aborted")
		transaction.state.removeObserver(observer)
		finishCurrentTransaction()
		abortFailed.invoke()
	}


	/**
	 * The observer must be removed before the field is nulled, because after that the old
	 * controller can no longer be reached to unregister it.
	 */
	private fun finishCurrentTransaction() {
		transactionLogger?.logMessage("Current transaction finished")
		currentTransaction?.state?.removeObserver(transactionStateObserver)
		currentTransaction = null
	}

}
