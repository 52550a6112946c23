/*
 * Declares the factory contract that builds the reader, session, card-read, warm-up and
 * confirmation objects used during a card transaction. Callers depend only on the returned
 * interface types, so the concrete classes behind them can be swapped by supplying another
 * implementation. Many methods share the same abort check, StateVersion and LogContextFactory,
 * which lets the objects built for one transaction share that context.
 */
package app.factory

import app.step.AbortStepImpl
import app.abort.AbortableLiveSource
import app.cardflow.CardWaitingSource
import app.device2.Device
import app.emv.config.TerminalConfig
import app.emv.reader.ReaderProcessor
import app.payment.model.TransactionTotal
import app.payments.transaction.Reader
import app.reader.info.ReaderInfo
import app.reader.viewmodel.CardReaderViewModel
import app.logging.LogContextFactory
import app.reader2.ReaderService
import app.state.ReaderState
import app.state3.StateVersion
import app.transaction2.CardTransactionConfirmation
import app.transaction2.ReadConfig
import app.transaction5.OnlineProcessor
import app.viewmodel2.ViewStateHolder
import configurablereader.ConfigurableReader
import configurablereader.ReaderSession
import connection.warmup.SessionStore
import connectreader.ConnectConfigurableReader
import connectreader.ConnectReaderStep
import connectsession.ConnectSession
import payment.transaction.TransactionData
import readerresult.ReaderResultSource
import readertransaction.ReaderTransaction
import transactiontype.TransactionType
import warmup.ConnectionWarmUp

/**
 * Each method only constructs and returns an object; none of them starts reader work itself.
 */
interface TransactionFactory {

    /**
     * The abort check is passed as a function, so the result can ask for the current abort status
     * whenever it needs it instead of holding a fixed value.
     */
    fun createAbortableTransaction(mIsTxAborted: () -> Boolean, version: StateVersion, logContextFactory: LogContextFactory): ViewStateHolder

    /**
     * Takes an OnlineResultState, so it is meant to be called once a reader state with card data
     * and time is available.
     */
    fun createReaderTransaction(
        mIsTxAborted: () -> Boolean, version: StateVersion, configurableReader: ConfigurableReader, readerResult: ReaderState.OnlineResultState,
        readerInfo: ReaderInfo, transactionTotal: TransactionTotal, transactionType: TransactionType, logContextFactory: LogContextFactory
    ): ReaderTransaction

    /**
     * Generic over the payload type, so one method covers every kind of reader result.
     */
    fun <T> createReaderResult(data: T, reader: Reader): ReaderResultSource<T>
    /**
     * Needs no abort check or version, unlike most other methods here.
     */
    fun createReaderSession(readersService: ReaderService, device: Device, readerConfiguration: TerminalConfig): ReaderSession

    /**
     * Works with a ConnectConfigurableReader rather than a plain ConfigurableReader.
     */
    fun createConnectSession(
        mIsTxAborted: () -> Boolean, version: StateVersion, connectConfigurableReader: ConnectConfigurableReader, logContextFactory: LogContextFactory
    ): ConnectSession

    /**
     * The reader may be null; the contract leaves it to the implementation to accept that.
     */
    fun createCardProcessor(reader: Reader?): AbortableLiveSource

    fun createReadTransaction(
        mIsTxAborted: () -> Boolean, version: StateVersion, configurableReader: ConfigurableReader,
        readerInfo: ReaderInfo, readConfig: ReadConfig, txData: TransactionData, logContextFactory: LogContextFactory
    ): CardWaitingSource

    /**
     * Needs only the configurable reader.
     */
    fun createConfigurableState(configurableReader: ConfigurableReader): ConnectReaderStep

    /**
     * The SessionStore is handed over here so the warm-up object can use an existing store.
     */
    fun createConnectionWarmUp(
        mIsTxAborted: () -> Boolean, version: StateVersion, configurableReader: ConfigurableReader, connectionWarmUp: SessionStore,
        logContextFactory: LogContextFactory
    ): ConnectionWarmUp

    /**
     * Starts from a CardReaderViewModel instead of an abort check and version.
     */
    fun createConfirmationTransaction(
        txProcessor: CardReaderViewModel, configurableReader: ConfigurableReader, readerResult: ReaderState.OnlineResultState,
        readerInfo: ReaderInfo, confirmation: CardTransactionConfirmation, logContextFactory: LogContextFactory
    ): OnlineProcessor

    /**
     * Builds a ReaderProcessor from the configurable reader alone.
     */
    fun createReaderHandler(configurableReader: ConfigurableReader): ReaderProcessor

}
