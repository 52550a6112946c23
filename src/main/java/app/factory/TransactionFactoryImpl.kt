/*
 * Implements the factory by mapping each method to one fixed concrete class and passing every
 * argument through unchanged and in order. No method checks or changes its input, keeps state, or
 * caches results, so each call returns a new instance. Any validation, such as what to do with a
 * null reader, is left to the constructed class.
 */
package app.factory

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
import connection.warmup.SessionStore
import readertransaction.ReaderTransaction
import connectreader.ConnectConfigurableReader
import connectreader.ConnectReaderStep
import readerresult.ReaderResultSource
import transactiontype.TransactionType
import configurablereader.ConfigurableReader
import configurablereader.ReaderSession
import connectsession.ConnectSession
import warmup.ConnectionWarmUp
import payment.transaction.TransactionData
import app.step.AbortStepImpl
import transaction.CardTransactionFlow
import app.reader.connect.ConnectReaderStepImpl
import app.reader.state.ReaderStateLiveData
import session.ReaderSessionImpl
import garvitra.GarviTraStep
import reader.config.ReaderConfigSource
import viewstate.ViewStateHolderImpl
import app.reader.RequireEnablementTokenReaderStep
import warmupstep.ConnectionWarmUpImpl
import app.cardflow.EmvCardStep

/**
 * Has no fields, so one instance can be shared and calls do not affect each other.
 */
class TransactionFactoryImpl : TransactionFactory {


    /**
     * The abortable transaction is a ViewStateHolderImpl that gets the abort check, version and
     * log context.
     */
    override fun createAbortableTransaction(
        mIsTxAborted: () -> Boolean, version: StateVersion,
        logContextFactory: LogContextFactory
    ): ViewStateHolder = ViewStateHolderImpl(mIsTxAborted, version, logContextFactory)

    /**
     * CardTransactionFlow gets all eight arguments in the same order as this method's parameters;
     * changing that order would mean changing its constructor to match.
     */
    override fun createReaderTransaction(
        mIsTxAborted: () -> Boolean, version: StateVersion,
        configurableReader: ConfigurableReader, readerResult: ReaderState.OnlineResultState,
        readerInfo: ReaderInfo, transactionTotal: TransactionTotal, transactionType: TransactionType,
        logContextFactory: LogContextFactory
    ): ReaderTransaction = CardTransactionFlow(
        mIsTxAborted,
        version,
        configurableReader,
        readerResult,
        readerInfo,
        transactionTotal,
        transactionType,
        logContextFactory
    )

    /**
     * The type parameter T goes straight through to ReaderStateLiveData, so the payload type the
     * caller chooses is the one the returned source carries.
     */
    override fun <T> createReaderResult(data: T, reader: Reader): ReaderResultSource<T> =
        ReaderStateLiveData(data, reader)

    /**
     * ReaderSessionImpl gets the service, device and terminal configuration exactly as passed in.
     */
    override fun createReaderSession(readersService: ReaderService, device: Device, readerConfiguration: TerminalConfig): ReaderSession =
        ReaderSessionImpl(readersService, device, readerConfiguration)

    /**
     * The connect session is a RequireEnablementTokenReaderStep. Compare
     * EnablementState.WithEnablementToken, which continues with a token string.
     */
    override fun createConnectSession(
        mIsTxAborted: () -> Boolean, version: StateVersion,
        connectConfigurableReader: ConnectConfigurableReader, logContextFactory: LogContextFactory
    ): ConnectSession = RequireEnablementTokenReaderStep(
        mIsTxAborted,
        version,
        connectConfigurableReader,
        logContextFactory
    )

    /**
     * A null reader is passed as is to AbortStepImpl, and that class decides how to handle it.
     */
    override fun createCardProcessor(reader: Reader?): AbortableLiveSource =
        AbortStepImpl(reader)

    /**
     * The read transaction is an EmvCardStep built from the read configuration and transaction
     * data as well as the shared abort check, version and log context.
     */
    override fun createReadTransaction(
        mIsTxAborted: () -> Boolean, version: StateVersion, configurableReader: ConfigurableReader,
        readerInfo: ReaderInfo, readConfig: ReadConfig, txData: TransactionData, logContextFactory: LogContextFactory
    ): CardWaitingSource = EmvCardStep(
        mIsTxAborted,
        version,
        configurableReader,
        readerInfo,
        readConfig,
        txData,
        logContextFactory
    )

    /**
     * The ConnectReaderStep returned here depends only on the configurable reader.
     */
    override fun createConfigurableState(configurableReader: ConfigurableReader): ConnectReaderStep =
        ConnectReaderStepImpl(configurableReader)

    /**
     * ConnectionWarmUpImpl gets the SessionStore from the caller, so a caller reusing one store
     * shares it across warm-ups.
     */
    override fun createConnectionWarmUp(
        mIsTxAborted: () -> Boolean, version: StateVersion, configurableReader: ConfigurableReader,
        connectionWarmUp: SessionStore, logContextFactory: LogContextFactory
    ): ConnectionWarmUp = ConnectionWarmUpImpl(
        mIsTxAborted,
        version,
        configurableReader,
        connectionWarmUp,
        logContextFactory
    )

    /**
     * The confirmation step is a GarviTraStep built from the view model, reader, online result
     * state and confirmation, with no abort check or version.
     */
    override fun createConfirmationTransaction(
        txProcessor: CardReaderViewModel, configurableReader: ConfigurableReader,
        readerResult: ReaderState.OnlineResultState, readerInfo: ReaderInfo,
        confirmation: CardTransactionConfirmation, logContextFactory: LogContextFactory
    ): OnlineProcessor = GarviTraStep(
        txProcessor,
        configurableReader,
        readerResult,
        readerInfo,
        confirmation,
        logContextFactory
    )

    /**
     * The reader handler is a ReaderConfigSource that wraps the configurable reader.
     */
    override fun createReaderHandler(configurableReader: ConfigurableReader): ReaderProcessor =
        ReaderConfigSource(configurableReader)
}
