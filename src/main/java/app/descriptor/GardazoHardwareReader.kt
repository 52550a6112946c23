/*
 * Connects a card-reader device SDK (posService) to the CardReader interface by turning the SDK's
 * asynchronous callbacks into LiveData operations. Most request methods get or create a pending
 * LiveData in PendingRequests, launch the device work on mCoroutineScope, and return that LiveData
 * at once. Later, DeviceListener callbacks complete or fail those entries by key, and each entry
 * is removed once settled. The shared state field decides how onError routes a device error, and
 * runIfConnected fails every pending request while it is NotConnected. Chip, contactless and swipe
 * data are turned into card data by inner handler classes, which subclasses supply along with SDK
 * setup, configuration and reader-info building.
 */
package app.descriptor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.card.AppNameKey
import app.card.AppVersionKey
import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.device2.ConnectionInterface
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.emv.response.ServerTlvResponse
import app.emv2.CvmResult
import app.emv2.EmvAppData
import app.emv2.EmvApplication
import app.error2.AlreadyConnectedException
import app.error2.DataException
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import readmode.ReadMode
import app.transaction.types.TransactionType
import app.payments.transaction.TransactionRequest
import app.reader.CardReader
import app.reader.info.ReaderInfo
import battery.BatteryInfo
import app.transaction.insertion.CardInsertionStatus
import app.time.Clock
import reader.error.ReaderError
import reader.error.ReaderErrorType
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.CardData
import cvm.CvmResultParser
import gardazo.result.GardazoConfigResult
import gardazo.result.GardazoEmvResultData
import gardazo.result.GardazoEmvTransactionResult
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoNfcResult
import gardazo.result.GardazoReadMode
import gardazo.result.GardazoSwipeResult
import gardazo.result.GardazoTradeError
import gardazo.result.GardazoTransactionType
import emv.tlv.TlvElement
import operation.Operation
import operation.postEmptySuccess
import operation.postError
import operation.postLoading
import operation.postSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.util.Locale

/**
 * Subclasses supply the three handler instances, initializeSdk, doPrepare and, through their
 * DeviceListener, buildReaderInfo. mCoroutineScope runs every request body and every delayed
 * reset. clock gives the timestamp for card-read results when no start time has been set.
 */
abstract class GardazoHardwareReader(
    logContextFactory: LogContextFactory,
    logContextName: String,
    val mCoroutineScope: CoroutineScope,
    private val posService: DeviceSdk,
    private val clock: Clock,
) : CardReader {

    companion object

    /**
     * One logger is shared by the reader, its listener and all its handlers. Nested logBlock,
     * indented and grouped calls on it build the indented request and response traces seen
     * throughout the class.
     */
    val logger = logContextFactory.createForLevel(logContextName, LogLevel.Info, "--------------------------------------------------")
    /**
     * Set to Connecting by connectDevice, Connected by onConnected or a confirmed cancel,
     * Disconnecting by handleDisconnectRequest, Canceling by doCancelWithReset and doStopEmv, and
     * NotConnected by onDisconnected. onError and runIfConnected both branch on it.
     */
    var state = ConnectionState.NotConnected
    /**
     * Holds at most one outstanding LiveData per DeviceAction, one per CardOperation, and one for
     * reader info. A caller who repeats a request while it is still pending gets back the same
     * LiveData.
     */
    val pendingRequests = PendingRequests()
    /**
     * Written by onIdResult and read by onInfoResult when it builds ReaderInfo. getInfo therefore
     * depends on the id callback arriving before the info callback, which onIdResult ensures by
     * requesting info only after storing the id.
     */
    var serial: String? = null
    /**
     * Optional moment stamped on card-read results. When it is null, getStartTime falls back to
     * clock.now() at the moment the result is built.
     */
    private var startTime: DateTime? = null
    /**
     * The scan record of the device being connected. connectDevice sets it and onDisconnected
     * clears it. onInfoResult needs it to be non-null because it reads the device name from it.
     */
    var device: ScanData? = null

    /**
     * onError dispatches on these phases, so the same device error code can be handled differently
     * while connecting, connected, disconnecting or canceling.
     */
    enum class ConnectionState {
        NotConnected,
        Connecting,
        Connected,
        Disconnecting,
        Canceling
    }

    /**
     * Keys for the Unit-valued pending operations. PendingRequests keeps at most one LiveData for
     * each key.
     */
    enum class DeviceAction {
        Connection,
        Disconnection,
        UpdateConfiguration,
        UpdateEnablementToken,
        UpdateFirmware,
        PreparingForProcess,
        Canceling
    }

    /**
     * Each complete or fail method posts to the stored LiveData, if one exists, and then removes
     * it, so a result is delivered at most once. A later request with the same key gets a fresh
     * LiveData. Calls for a key with nothing pending do nothing.
     */
    class PendingRequests {
        var pendingReaderInfo: MutableLiveData<Operation<ReaderError, ReaderInfo>>? = null
        val pendingActions: HashMap<DeviceAction, MutableLiveData<Operation<ReaderError, Unit>>> = HashMap()
        val pendingReadCards: HashMap<CardOperation, MutableLiveData<Operation<ReaderError, ReadCardResult>>> = HashMap()

        /**
         * Fails every pending action and card read not named in the exception lists, then always
         * fails reader info. For example, failAllPending(e, exceptEvent =
         * listOf(DeviceAction.Connection)) leaves a pending Connection open and fails everything
         * else with e.
         */
        fun failAllPending(
            error: ReaderError,
            exceptEvent: List<DeviceAction> = emptyList(),
            exceptReadCard: List<CardOperation> = emptyList()
        ) {
            // Iterate over copies of the keys: failing an entry removes it from its map
            pendingActions.keys.toList().forEach { key ->
                if (!exceptEvent.contains(key)) {
                    this.failAction(key, error)
                }
            }
            pendingReadCards.keys.toList().forEach { key ->
                if (!exceptReadCard.contains(key)) {
                    failReadCard(key, error)
                }
            }
            this.failReaderInfo(error)
        }

        fun hasAction(key: DeviceAction): Boolean =
            pendingActions.containsKey(key)

        fun failReadCard(key: CardOperation, error: ReaderError) {
            pendingReadCards[key]?.postError(error)
            pendingReadCards.remove(key)
        }

        fun completeReadCard(key: CardOperation, result: ReadCardResult) {
            pendingReadCards[key]?.postSuccess(result)
            pendingReadCards.remove(key)
        }

        fun failAction(key: DeviceAction, error: ReaderError) {
            pendingActions[key]?.postError(error)
            pendingActions.remove(key)
        }

        fun completeAction(key: DeviceAction) {
            pendingActions[key]?.postEmptySuccess()
            pendingActions.remove(key)
        }

        fun failReaderInfo(error: ReaderError) {
            pendingReaderInfo?.postError(error)
            pendingReaderInfo = null
        }

        fun completeReaderInfo(readerInfo: ReaderInfo) {
            pendingReaderInfo?.postSuccess(readerInfo)
            pendingReaderInfo = null
        }

        /**
         * A newly created LiveData starts in the loading state. An existing one is returned
         * unchanged, so two callers asking for the same operation share one result.
         */
        fun getOrCreateReadCard(type: CardOperation): MutableLiveData<Operation<ReaderError, ReadCardResult>> =
            pendingReadCards.getOrPut(type) { MutableLiveData<Operation<ReaderError, ReadCardResult>>().apply { postLoading() } }

        fun getOrCreateAction(type: DeviceAction): MutableLiveData<Operation<ReaderError, Unit>> =
            pendingActions.getOrPut(type) { MutableLiveData<Operation<ReaderError, Unit>>().apply { postLoading() } }

        /**
         * Same get-or-create rule as the map-based getters, but with a single nullable slot,
         * because only one reader-info request can be pending at a time.
         */
        fun getOrCreateReaderInfo(): MutableLiveData<Operation<ReaderError, ReaderInfo>> {
            if (pendingReaderInfo == null) {
                pendingReaderInfo = MutableLiveData<Operation<ReaderError, ReaderInfo>>().apply { postLoading() }
            }
            return pendingReaderInfo!!
        }
    }

    /**
     * Keys for pending card-read results. One result often settles several keys together. For
     * example, completeEmvResult completes ReadCard, EmvStart, EmvSelectApp and EmvOnlineResult
     * with the same value.
     */
    enum class CardOperation {
        ReadCard,
        RequestPin,
        EmvStart,
        EmvPostPinStart,
        EmvSelectApp,
        EmvOnlineResult,
        NfcCardTerminated;
    }

    /**
     * Supplied by subclasses. DeviceListener forwards chip, contactless and swipe events to these
     * instances, and the request methods reach EMV steps through emvChipHandler.
     */
    abstract val emvChipHandler: EmvChipHandler
    abstract val nfcHandler: NfcHandler
    abstract val swipeHandler: SwipeHandler

    /**
     * Turns each SDK callback into updates of pendingRequests or calls into the handlers. Only
     * buildReaderInfo is left for subclasses to implement.
     */
    abstract inner class DeviceListener : DeviceSdk.DeviceCallback {

        /**
         * Completes a pending Disconnection with success before failing everything else with
         * ConnectionError. A requested disconnect therefore reports success, while a Connection or
         * card read still in flight reports failure. Both no-device callbacks below also end up
         * here.
         */
        override fun onDisconnected() {
            logger.logBlock("Received: OnDisconnected") {
                log("Completing: Disconnection with success")
                log("Completing: all other operaitons with error")
                grouped { log("Error: ConnectionError") }
            }
            // device and state are cleared before any request is settled. Work launched afterwards
            // sees NotConnected in runIfConnected, and onInfoResult sees a null device.
            device = null
            state = ConnectionState.NotConnected
            pendingRequests.completeAction(DeviceAction.Disconnection)
            pendingRequests.failAllPending(ReaderError(ReaderErrorType.ConnectionError))
            // Finishes the SDK session only after every pending request has been settled.
            resetConnection()
        }

        /**
         * Only a pending Connection is completed here. A getInfo or card read must be requested
         * separately once connected.
         */
        override fun onConnected() {
            logger.logMessage("Received: Connected")
            state = ConnectionState.Connected
            pendingRequests.completeAction(DeviceAction.Connection)
        }

        /**
         * First half of getInfo. The reported id becomes serial, and the device-info request that
         * follows is answered in onInfoResult.
         */
        override fun onIdResult(id: String?) {
            serial = id
            logger.logBlock("Received: OnIdResult") {
                grouped { logValue("Serial", id) }
                log("Requesting: QposInfo")
            }
            posService.getPosInfo()
        }

        /**
         * Second half of getInfo. It builds ReaderInfo from the device's info data and settles the
         * pending reader-info LiveData.
         */
        override fun onInfoResult(infoData: GardazoInfoData) {
            logger.logBlock("Received: OnInfoResult") {
                grouped { logValue("InfoData :", infoData) }
            }

            // The first missing prerequisite, the scanned device and then the firmware, fails
            // reader info with GetInfoError carrying this message.
            val error = if (device == null) {
                "QposName is null"
            } else if (infoData.firmware == null) {
                "Firmware is null"
            } else {
                null
            }

            if (error != null) {
                completeGetInfoWithError(error)
                return
            }

            // Battery level is read as a percentage and scaled to 0..1, and any value outside that
            // range becomes null. For example, 85 gives 0.85 and 150 gives null. A missing
            // charging flag counts as not charging.
            val batteryInfo = BatteryInfo(
                infoData.batteryLevel?.let { it / 100.0 }?.takeIf { it in 0.0..1.0 },
                infoData.isCharging ?: false,
            )

            // device was checked for null above, and its name identifies the reader. A missing
            // bootloader version is passed on as an empty string rather than null.
            val readerInfo = buildReaderInfo(
                serial,
                device!!.device.name,
                infoData.firmware,
                infoData.bootloaderVersion ?: "",
                infoData.hardwareVersion,
                batteryInfo,
                infoData.isEnablementTokenRequired,
            )

            logger.logMessage("Completing: GetInfo with success").grouped {
                logValue("ReaderInfo :", readerInfo)
            }

            pendingRequests.completeReaderInfo(readerInfo)
        }

        /**
         * Only UpdateSuccess completes a pending UpdateConfiguration. Every other result fails it
         * with ConfigurationError.
         */
        override fun onCustomConfigResult(result: GardazoConfigResult) {
            logger.logBlock("): Custom config result") {
                this.indented {
                    this.log("result: $result")
                }
            }

            if (result == GardazoConfigResult.UpdateSuccess) {
                pendingRequests.completeAction(DeviceAction.UpdateConfiguration)
            } else {
                pendingRequests.failAction(DeviceAction.UpdateConfiguration, ReaderError(ReaderErrorType.ConfigurationError))
            }
        }

        override fun onNoQposDetectedUnbond() {
            logger.logMessage("Received: OnNoQposDetectedUnbond")
            // Handled exactly as a disconnect, so every pending request settles and the SDK
            // session is finished.
            onDisconnected()
        }

        override fun onNoQposDetected() {
            logger.logMessage("Received: OnNoQposDetected")
            // Same handling as the unbond variant above: a disconnect with all pending requests
            // settled.
            onDisconnected()
        }

        override fun onReadCardError(tradeResultError: GardazoTradeError) {
            logger.logBlock("Received: OnReadCardError") {
                this.grouped {
                    this.log("Error: $tradeResultError")
                }
            }

            // Maps each SDK trade error to a ReaderErrorType with a short message. NoResponse and
            // None share ReadError, NotIcc becomes FallbackRequired, and TryAgain becomes
            // NfcTryAgain.
            val error = when (tradeResultError) {
                GardazoTradeError.NoResponse, GardazoTradeError.None -> ReaderError(ReaderErrorType.ReadError, "NoResponse/None")
                GardazoTradeError.BadSwipe -> ReaderError(ReaderErrorType.ReadError, "BadSwipe")
                GardazoTradeError.Terminated -> ReaderError(ReaderErrorType.Terminated, "Terminated")
                GardazoTradeError.TryAgain -> ReaderError(ReaderErrorType.NfcTryAgain, "Try again")
                GardazoTradeError.NfcDeclined -> ReaderError(ReaderErrorType.NfcDenied, "NfcDeclined")
                GardazoTradeError.NotIcc -> ReaderError(ReaderErrorType.FallbackRequired, "NotIcc")
                GardazoTradeError.Other -> ReaderError(ReaderErrorType.Other, "Other")
                GardazoTradeError.TryAnotherInterface -> ReaderError(ReaderErrorType.TryAnotherInterface, "Try another interface")
                GardazoTradeError.CardNotSupported -> ReaderError(ReaderErrorType.CardNotSupported, "Card not support")
                GardazoTradeError.PleaseSeePhone -> ReaderError(ReaderErrorType.PleaseSeePhone, "Please see phone")
            }

            // The error fails both ReadCard and EmvStart. After that, a pending Canceling action,
            // if there is one, is completed with success, so a stop request made during the read
            // finishes as well.
            completeReadCardWithError(error)
            pendingRequests.completeAction(DeviceAction.Canceling)
        }

        /**
         * Routes a device error by connection phase. Errors that arrive while NotConnected are
         * dropped without logging.
         */
        override fun onError(error: TypeDescription) {
            when (state) {
                ConnectionState.Connecting -> connectError(error)
                ConnectionState.Connected -> connectedError(error)
                ConnectionState.Disconnecting -> logError(error)
                ConnectionState.Canceling -> cancelingError(error)
                ConnectionState.NotConnected -> Unit
            }
        }

        /**
         * DEVICE_RESET, DEVICE_BUSY and TIMEOUT fail only the Connection action, with Other, Other
         * and Timeout respectively. Any other code fails every pending request with
         * ConnectionError. Every branch first finishes the SDK session through resetConnection.
         * The method is open so subclasses can route connect errors differently.
         */
        open fun connectError(error: TypeDescription) {
            logger.logBlock("Received: Error while connecting") {
                logDeviceError(this, error)
            }

            val action: DeviceAction
            val errorType: ReaderError

            when (error.type) {
                PosErrorCode.DEVICE_RESET -> {
                    logger.indented {
                        this.log("Is not first reset after connected")
                        this.log("Completing: Connection with success")
                        this.grouped { this.log("Error: Other") }
                    }
                    resetConnection()
                    action = DeviceAction.Connection
                    errorType = ReaderError(ReaderErrorType.Other)
                }

                PosErrorCode.DEVICE_BUSY -> {
                    logger.indented {
                        this.log("Completing: Connection with Error")
                        this.grouped { this.log("Error: Other") }
                    }
                    resetConnection()
                    action = DeviceAction.Connection
                    errorType = ReaderError(ReaderErrorType.Other)
                }

                PosErrorCode.TIMEOUT -> {
                    logger.indented {
                        this.log("Completing: Connection with Error")
                        this.grouped { this.log("Error: Timeout") }
                    }
                    resetConnection()
                    action = DeviceAction.Connection
                    errorType = ReaderError(ReaderErrorType.Timeout)
                }

                else -> {
                    logger.indented {
                        this.log("Completing: All operations with Error")
                        this.grouped { this.log("Error: ConnectionError") }
                    }
                    resetConnection()
                    pendingRequests.failAllPending(ReaderError(ReaderErrorType.ConnectionError))
                    return
                }
            }
            pendingRequests.failAction(action, errorType)
        }

        /**
         * INPUT_INVALID_FORMAT fails only UpdateConfiguration and returns. Every other code fails
         * all pending requests, with Timeout for TIMEOUT and Other for everything else.
         */
        fun connectedError(error: TypeDescription) {
            logger.logBlock("Received: Error while connected") {
                logDeviceError(this, error)
            }

            val errorType: ReaderError
            when (error.type) {
                PosErrorCode.TIMEOUT -> {
                    logger.indented {
                        this.log("Completing: all operations with Error")
                        this.grouped { this.log("Error: Timeout") }
                    }
                    errorType = ReaderError(ReaderErrorType.Timeout)
                }

                PosErrorCode.INPUT_INVALID_FORMAT -> {
                    logger.indented {
                        this.log("Completing: UpdateConfiguration with Error")
                        this.grouped { this.log("Error: ConfigurationError") }
                    }
                    pendingRequests.failAction(
                        DeviceAction.UpdateConfiguration,
                        ReaderError(ReaderErrorType.ConfigurationError)
                    )
                    return
                }

                PosErrorCode.CMD_ERROR -> {
                    logger.indented {
                        this.log("Completing: all operations with Error")
                        this.grouped { this.log("Error: Other") }
                    }
                    // PreparingForProcess is failed first with ConfigurationError. By the time
                    // failAllPending runs, that entry has been removed, so it keeps
                    // ConfigurationError instead of receiving Other.
                    pendingRequests.failAction(
                        DeviceAction.PreparingForProcess,
                        ReaderError(ReaderErrorType.ConfigurationError)
                    )
                    errorType = ReaderError(ReaderErrorType.Other)
                }

                PosErrorCode.UNKNOWN -> {
                    logger.indented {
                        this.log("Completing: all operations with Error")
                        this.grouped { this.log("Error: Other") }
                    }
                    errorType = ReaderError(ReaderErrorType.Other)
                }

                else -> {
                    logger.indented {
                        this.log("Completing: all operations with Error")
                        this.grouped { this.log("Error: Other") }
                    }
                    errorType = ReaderError(ReaderErrorType.Other)
                }
            }

            pendingRequests.failAllPending(errorType)
        }

        /**
         * Handles errors that arrive while disconnecting. DEVICE_RESET and DEVICE_BUSY fail
         * Disconnection with Other, and TIMEOUT fails it with Timeout. Any other code fails every
         * pending request with ConnectionError. Unlike connectError, no branch finishes the SDK
         * session, and state stays Disconnecting.
         */
        fun logError(error: TypeDescription) {
            logger.logBlock("Received: Error while disconnecting") {
                logDeviceError(this, error)
            }

            val action: DeviceAction
            val errorType: ReaderError

            when (error.type) {
                PosErrorCode.DEVICE_RESET,
                PosErrorCode.DEVICE_BUSY -> {
                    logger.indented {
                        this.log("Completing: Disconnection with Error")
                        this.grouped { this.log("Error: Other") }
                    }
                    action = DeviceAction.Disconnection
                    errorType = ReaderError(ReaderErrorType.Other)
                }

                PosErrorCode.TIMEOUT -> {
                    logger.indented {
                        this.log("Completing: Disconnection with Error")
                        this.grouped { this.log("Error: Timeout") }
                    }
                    action = DeviceAction.Disconnection
                    errorType = ReaderError(ReaderErrorType.Timeout)
                }

                else -> {
                    logger.indented {
                        this.log("Completing: all operations with Error")
                        this.grouped { this.log("Error: ConnectionError") }
                    }
                    pendingRequests.failAllPending(ReaderError(ReaderErrorType.ConnectionError))
                    return
                }
            }

            pendingRequests.failAction(action, errorType)
        }

        /**
         * DEVICE_RESET while Canceling is taken as the answer to the reset sent by
         * doCancelWithReset. The Canceling action succeeds, everything else fails with
         * SoftwareCanceled, and state returns to Connected. Canceling is completed before
         * failAllPending, so it is not failed too.
         */
        fun cancelingError(error: TypeDescription) {
            logger.logBlock("Received: Error while canceling") {
                logDeviceError(this, error)
            }

            when (error.type) {
                PosErrorCode.DEVICE_RESET -> {
                    logger.indented {
                        this.log("Completing: all Canceling with success")
                        this.log("Completing: all other operations with Error")
                        this.grouped { this.log("Error: SoftwareCanceled") }
                    }
                    pendingRequests.completeAction(DeviceAction.Canceling)
                    pendingRequests.failAllPending(ReaderError(ReaderErrorType.SoftwareCanceled))
                    state = ConnectionState.Connected
                }

                else -> {
                    logger.indented {
                        this.log("Retrying")
                    }
                    // Any other error schedules another reset after the 400 ms pause. state stays
                    // Canceling, so the next device error comes back to this method.
                    reset()
                }
            }
        }

        /**
         * A null contactless result fails ReadCard with ReadError. Otherwise the whole result goes
         * to nfcHandler, which validates it and settles the read itself.
         */
        override fun onNfcResult(nfcResult: GardazoNfcResult?) {
            logger.logBlock("Received: OnNfcTap") {
                this.grouped {
                    this.logPrefixed("NfcData:", nfcResult)
                }
            }

            if (nfcResult == null) {
                logger.logBlock("Completing: ReadCard with error") {
                    this.grouped {
                        this.log("Error: ReadError - TradreResultData is null")
                    }
                }
                pendingRequests.failReadCard(
                    CardOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReadError, "TradreResultData is null")
                )
                return
            }

            nfcHandler.handleNfcData(nfcResult)
        }

        /**
         * Only reports the insertion through emvChipHandler. The EMV run itself starts later, when
         * startChipEmv is called.
         */
        override fun onChipInserted() {
            logger.logMessage("Received: OnChipInserted")
            emvChipHandler.handleCardInserted()
        }

        /**
         * Mirrors onNfcResult: a null swipe result fails ReadCard, and a non-null one is parsed
         * and validated by swipeHandler.
         */
        override fun onSwipeResult(tradeResultData: GardazoSwipeResult?) {
            logger.logBlock("Received: OnSwipeResult") {
                this.grouped {
                    this.logPrefixed("SwipeData: ", tradeResultData)
                }
            }

            if (tradeResultData == null) {
                logger.logBlock("Completing: ReadCard with error") {
                    this.grouped {
                        this.log("Error: ReadError - TradreResultData is null")
                    }
                }
                pendingRequests.failReadCard(
                    CardOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReadError, "TradreResultData is null")
                )
                return
            }

            swipeHandler.handleSwipeResult(tradeResultData)
        }

        /**
         * A final result goes to the chip handler whenever a chip EMV run is active. Otherwise,
         * Fallback fails ReadCard with FallbackRequired, Cancel fails RequestPin and ReadCard with
         * HardwareCanceled, and any other result goes to nfcHandler, which fails the contactless
         * read.
         */
        override fun onEmvTransactionFinalResult(
            result: GardazoEmvTransactionResult,
            list: List<TlvElement>?
        ) {
            logger.logBlock("Received: OnEmvTransactionFinalResult") {
                this.grouped {
                    this.logPrefixed("Result:", result)
                    this.logPrefixed("TlvList:", list)
                }
            }

            if (emvChipHandler.isInProcess()) {
                emvChipHandler.handleOnlineTransactionResult(result, list)
            } else if (result == GardazoEmvTransactionResult.Fallback &&
                !emvChipHandler.isInProcess()
            ) {
                logger.logBlock("Fallback received before expected") {
                    this.grouped {
                        this.log("Emit result: ${ReaderErrorType.FallbackRequired}")
                    }
                }
                pendingRequests.failReadCard(
                    CardOperation.ReadCard,
                    ReaderError(ReaderErrorType.FallbackRequired, "NotIcc")
                )
            } else if (result == GardazoEmvTransactionResult.Cancel) {
                logger.logBlock("Cancelled") {
                    this.grouped {
                        this.log("Emit result: ${ReaderErrorType.HardwareCanceled}")
                    }
                }
                val errorType = ReaderErrorType.HardwareCanceled
                pendingRequests.failReadCard(CardOperation.RequestPin, ReaderError(errorType))
                pendingRequests.failReadCard(CardOperation.ReadCard, ReaderError(errorType))
            } else {
                nfcHandler.handleOnlineTransactionResult(result, list)
            }
        }

        /**
         * The reversal TLV is only logged. handleTlvResult then fails every EMV operation with
         * EmvError, whatever the TLV contains.
         */
        override fun onReturnReversalData(tlv: String) {
            logger.logBlock("Received: OnReturnReversalData") {
                this.grouped {
                    this.logPrefixed("Tlv:", tlv)
                }
            }

            emvChipHandler.handleTlvResult(tlv)
        }

        override fun onEmvRequestIsServerConnected() {
            logger.logMessage("Received: OnEmvRequestIsServerConnected")
            // The device's question is answered at once with true, so the EMV flow can continue to
            // its online step.
            emvChipHandler.handleRequestIsServerConnected()
        }

        override fun onEmvRequestFinalConfirm() {
            logger.logMessage("Received: OnEmvRequestFinalConfirm")
            // Final confirmation is always given with true. No check is made on the current EMV
            // state.
            emvChipHandler.requestFinalConfirm()
        }

        override fun onEmvTransactionFinalResultDeclined(tags: EncryptedCardData?) {
            logger.logBlock("Received: onEmvTransactionFinalResultDeclined") {
                this.grouped {
                    // The KSN is logged only when the data is marked DUKPT. Otherwise null is
                    // logged in its place.
                    this.logPrefixed("ksn:", tags?.takeIf { it.isDukpt }?.ksnValue)
                    this.logPrefixed("TlvList:", tags?.encryptedData)
                }
            }

            // The declined tags are passed on unchanged. handleDeclinedOnline requires that
            // handleRequestOnline has already stored chip card data.
            emvChipHandler.handleDeclinedOnline(tags)
        }

        override fun onMustSelectEmvApp(list: List<String>) {
            logger.logBlock("Received: OnMustSelectEmvApp") {
                this.grouped {
                    this.logValue("list", list)
                }
            }
            // The raw app names are passed on. The chip handler turns them into selectable keys
            // and reports the choice to the caller.
            emvChipHandler.handleMustSelectEmvApp(list)
        }

        override fun onEmvResult(emvResultData: GardazoEmvResultData) {
            logger.logBlock("Received: OnEmvRequestGarviTra") {
                this.grouped {
                    this.logPrefixed("Data: ", emvResultData)
                }
            }

            // The device's online request carries the card data. handleRequestOnline validates it
            // and delivers ChipCardRead to the EMV operations.
            emvChipHandler.handleRequestOnline(emvResultData)
        }

        override fun onCancelRequired() {
            logger.logMessage("Received: onCancelRequired")
            // Only sets a flag. A later Terminated final result is then reported as
            // HardwareCanceled instead of EmvError.
            emvChipHandler.setCancelRequested(true)
        }

        /**
         * Fails only ReadCard and EmvStart. Other EMV steps that may be pending are left open.
         */
        fun completeReadCardWithError(error: ReaderError) {
            logger.logBlock("Completing: ReadCard with error") {
                logReaderError(this, error)
            }

            pendingRequests.failReadCard(CardOperation.ReadCard, error)
            pendingRequests.failReadCard(CardOperation.EmvStart, error)
        }

        /**
         * Implemented by subclasses. onInfoResult calls it once the serial, device name, firmware
         * and battery data are known.
         */
        abstract fun buildReaderInfo(
            serial: String?,
            name: String?,
            firmware: String?,
            bootloaderVersion: String?,
            hardwareVersion: String?,
            batteryInfo: BatteryInfo?,
            enablementTokenRequired: Boolean?
        ): ReaderInfo
    }

    /**
     * Shared EMV session state. inProcess gates follow-up steps through runIfInProcess, cardData
     * keeps the chip read that a later approved or declined result builds on, and appList keeps
     * the apps offered for selection.
     */
    open inner class EmvHandler {

        private var inProcess = false
        private var cardData: CardData.ChipCardData? = null
        private var appList: List<EmvApplication>? = null

        /**
         * Resets all three session fields. startEmv and handleCardInserted call it, and
         * runIfInProcess calls it before failing.
         */
        fun clearState() {
            logger.logMessage("EmvChipHandler: Clearing")
            this.inProcess = false
            this.cardData = null
            this.appList = null
        }

        /**
         * Besides failing the four EMV operations, this completes a pending Canceling with success
         * and moves a Canceling state back to Connected, so stopEmv finishes when the EMV flow
         * ends in error. inProcess is not cleared here.
         */
        fun failWithError(error: ReaderError) {
            logger.indented {
                this.log("Completing: Emv operations with Error")
                logReaderError(this, error)
            }
            pendingRequests.completeAction(DeviceAction.Canceling)
            if (state == ConnectionState.Canceling) state = ConnectionState.Connected
            pendingRequests.failReadCard(CardOperation.EmvStart, error)
            pendingRequests.failReadCard(CardOperation.EmvSelectApp, error)
            pendingRequests.failReadCard(CardOperation.EmvOnlineResult, error)
            pendingRequests.failReadCard(CardOperation.EmvPostPinStart, error)
        }

        /**
         * When no EMV run is active, it clears the session and fails every EMV operation with
         * EmvError instead of running func. Each follow-up step therefore needs startEmv to have
         * run first.
         */
        fun runIfInProcess(func: () -> Unit) {
            if (!inProcess) {
                clearState()
                failWithError(ReaderError(ReaderErrorType.EmvError, "Not in an emv process"))
            } else {
                func()
            }
        }

        fun isInProcess() = inProcess
        fun getAppList() = appList
        fun setAppList(appList: List<EmvApplication>?) {
            this.appList = appList
        }

        fun getCardData() = cardData
        fun setCardData(cardData: CardData.ChipCardData?) {
            this.cardData = cardData
        }

        /**
         * Completes ReadCard together with three EMV steps. EmvPostPinStart stays pending for the
         * deferred result to use.
         */
        fun completeEmvResult(result: ReadCardResult.Emv) {
            pendingRequests.completeReadCard(CardOperation.ReadCard, result)
            pendingRequests.completeReadCard(CardOperation.EmvStart, result)
            pendingRequests.completeReadCard(CardOperation.EmvSelectApp, result)
            pendingRequests.completeReadCard(CardOperation.EmvOnlineResult, result)
        }

        /**
         * The session is cleared and inProcess is set before the SDK call. Callbacks triggered by
         * startEmv then find an active run.
         */
        fun startEmv() {
            logger.logMessage("EmvChipHandler: Requested StartEmv")
            this.clearState()
            this.inProcess = true
            posService.startEmv()
        }
    }

    open inner class EmvChipHandler : EmvHandler() {

        /**
         * Set by onCancelRequired. It is read, and reset to false, only when a Terminated result
         * arrives.
         */
        private var cancelRequested = false

        fun setCancelRequested(isCancelRequested: Boolean) {
            this.cancelRequested = isCancelRequested
        }

        /**
         * Each name becomes an AppVersionKey whose code is its index in the list. For example, [A,
         * B] gives codes 0 and 1. The list is stored so handleEmvAppChoice can check the caller's
         * choice and send that code to the device.
         */
        open fun handleMustSelectEmvApp(list: List<String>) {
            logger.logBlock("EmvChipHandler: Requested HandleMustSelectEmvApp") {
                this.grouped {
                    this.log("List: $list")
                }
            }
            this.runIfInProcess {
                val apps = list.mapIndexed { index, item ->
                    AppVersionKey(
                        app = item,
                        appName = item,
                        code = index
                    )
                }
                this.setAppList(apps)

                logger.indented {
                    this.log("Completing: Emv operations with Success")
                    this.grouped {
                        this.log("Result: ReadCardResult.Emv.Chip.MustSelectEmvApp")
                        this.indented {
                            this.logValue("List:", apps)
                        }
                    }
                }
                this.completeChipResult(ReadCardResult.Emv.ChipResult.ChipAppSelection(apps))
            }
        }

        /**
         * Clears any earlier session and completes ReadCard with EmptyChipResult. inProcess stays
         * false until startChipEmv starts the EMV run.
         */
        fun handleCardInserted() {
            logger.logBlock("EmvChipHandler: Requested HandleCardInserted") {
                this.indented {
                    this.log("Completing: ReadCard with Success")
                    this.grouped {
                        this.log("Result: ReadCardResult.Emv.Chip.Inserted")
                    }
                }
            }
            this.clearState()
            pendingRequests.completeReadCard(CardOperation.ReadCard, ReadCardResult.Emv.ChipResult.EmptyChipResult)
        }

        /**
         * Removing the card during an active run fails the EMV operations with EmvReadError.
         * Outside a run, runIfInProcess reports EmvError instead.
         */
        fun handleCardRemoved() {
            logger.logMessage("EmvChipHandler: Requested HandleCardRemoved")
            this.runIfInProcess {
                this.failWithError(ReaderError(ReaderErrorType.EmvReadError))
            }
        }

        /**
         * Needs the chip card data stored by handleRequestOnline and a non-empty TLV list. It
         * merges the TLVs into a copy of that card data with withTlvTags and delivers the result
         * to the EMV operations.
         */
        fun handleApprovedTlvList(tlvList: List<TlvElement>?) {
            val cardData = this.getCardData()
            if (cardData == null) {
                this.failWithError(
                    ReaderError(
                        ReaderErrorType.EmvError,
                        "No previous online data present"
                    )
                )
                return
            }

            if (tlvList == null || tlvList.isEmpty()) {
                this.failWithError(
                    ReaderError(
                        ReaderErrorType.EmvError,
                        "Tlv list is null or empty"
                    )
                )
                return
            }

            val data = cardData.withTlvTags(tlvList)
            logger.indented {
                this.log("Completing: Emv operations with Success")
                this.grouped {
                    this.log("Result: ReadCardResult.Emv.Chip.OnlineResult.Approved")
                    this.indented {
                        this.logPrefixed("Card:", data)
                    }
                }
            }
            this.completeChipResult(ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinCardRequest(data))
        }

        /**
         * Sends only the TLV string of the server response to the device. The outcome comes back
         * later in onEmvTransactionFinalResult.
         */
        fun handleOnlineResultRequest(data: ServerTlvResponse) {
            logger.logBlock("mQposChipHandler: Requested HandleOnlineResultRequest") {
                this.indented {
                    this.grouped {
                        this.log("Data: $data")
                    }
                }
            }
            this.runIfInProcess {
                posService.sendOnlineResult(data.tlv)
            }
        }

        /**
         * Approved builds the final card from the stored data and the TLVs. Terminated becomes
         * HardwareCanceled if a cancel was requested and EmvError otherwise. Fallback and
         * SelectAppFail both ask for fallback. Every other result becomes EmvError.
         */
        fun handleOnlineTransactionResult(result: GardazoEmvTransactionResult, list: List<TlvElement>?) {
            logger.logBlock("mQposChipHandler: Requested HandleOnlineTransactionResult") {
                this.indented {
                    this.grouped {
                        this.logValue("Result:", result)
                        this.logPrefixed("TlvList", list)
                    }
                }
            }
            this.runIfInProcess {
                when (result) {
                    GardazoEmvTransactionResult.Approved -> {
                        this.handleApprovedTlvList(list)
                    }

                    GardazoEmvTransactionResult.Terminated -> {
                        this.failWithError(
                            ReaderError(
                                if (cancelRequested) ReaderErrorType.HardwareCanceled else ReaderErrorType.EmvError
                            )
                        )
                        cancelRequested = false
                    }

                    GardazoEmvTransactionResult.Cancel -> {
                        this.failWithError(ReaderError(ReaderErrorType.HardwareCanceled))
                    }

                    GardazoEmvTransactionResult.CardBlockedOrNoEmvApps -> {
                        this.failWithError(ReaderError(ReaderErrorType.EmvError))
                    }

                    GardazoEmvTransactionResult.Fallback -> {
                        this.failWithError(ReaderError(ReaderErrorType.FallbackRequired))
                    }

                    GardazoEmvTransactionResult.SelectAppFail -> {
                        this.failWithError(ReaderError(ReaderErrorType.FallbackRequired))
                    }

                    else -> {
                        this.failWithError(ReaderError(ReaderErrorType.EmvError))
                    }
                }
            }
        }

        fun handleCardReadMode(cardReadMode: ReadMode) {
            // The EmvPostPinStart LiveData is created before the in-process check, so it exists,
            // in the loading state, even when the check fails. The deferred result hands that same
            // LiveData to its caller through the lambda.
            val postPinResult = pendingRequests.getOrCreateReadCard(CardOperation.EmvPostPinStart)
            this.runIfInProcess {
                this.completeEmvResult(
                    ReadCardResult.Emv.DeferredResult(cardReadMode) { postPinResult }
                )
            }
        }

        /**
         * The TLV content is not inspected. Every EMV operation fails with EmvError.
         */
        fun handleTlvResult(tlv: String) {
            this.failWithError(ReaderError(ReaderErrorType.EmvError))
        }

        /**
         * Only an AppVersionKey contained in the last offered list is sent, using its index code.
         * Any other application fails with InvalidEmvApp, and so does any choice made when no list
         * was stored.
         */
        fun handleEmvAppChoice(emvApp: EmvApplication) {
            this.runIfInProcess {
                if (emvApp is AppVersionKey && this.getAppList()?.contains(emvApp) == true) {
                    posService.selectEmvApp(emvApp.code)
                } else {
                    this.failWithError(ReaderError(ReaderErrorType.InvalidEmvApp))
                }
            }
        }

        /**
         * Validates the device's online request and turns it into ChipCardData. The PAN, service
         * code, expiry and PIN KSN are normalized by the helpers below.
         */
        fun handleRequestOnline(emvResultData: GardazoEmvResultData) {
            logger.logBlock("mQposChipHandler: Requested HandleRequestOnline") {
                this.indented {
                    this.grouped {
                        this.logPrefixed("Data:", emvResultData)
                    }
                }
            }
            this.runIfInProcess {
                val cardholderName = emvResultData.cardHolderName
                val maskedPan = this.maskPan(emvResultData.cardNumber)
                val track = emvResultData.track
                val trackKsn = emvResultData.trackKsn
                val serviceCode = this.normalizeServiceCode(emvResultData.serviceCode)
                val expireDate = this.trimExpireDate(emvResultData.expireDate)
                val pinBlock = emvResultData.qposPinData?.pinBlock
                val pinBlockKsn = this.normalizePinKsn(emvResultData.qposPinData?.pinBlockKsn)
                val appLabel = emvResultData.appLabel
                val appPreferredName = emvResultData.appPreferredName
                val aid = emvResultData.aid
                // CVM defaults to SIGNATURE when the device gives none or the parser returns null.
                // An IllegalStateException from the parser fails the EMV operations with a
                // malformed-CVM error.
                var cvmResult = CvmResult.SIGNATURE
                try {
                    val cvm = emvResultData.cvmResult
                    if (cvm != null) {
                        val parsed = CvmResultParser.fromCvmResults(cvm)
                        if (parsed != null) {
                            cvmResult = parsed
                        }
                    }
                } catch (ex: IllegalStateException) {
                    this.failWithError(ReaderError(ReaderErrorType.EmvError, "CVM result is Malformed"))
                }

                when {
                    // Fields are checked in order and only the first missing one is reported. A
                    // card is accepted when at least one of appLabel and appPreferredName is
                    // present.
                    maskedPan == null -> this.failWithError(ReaderError(ReaderErrorType.EmvError, "maskedPan is null"))
                    expireDate == null -> this.failWithError(ReaderError(ReaderErrorType.EmvError, "expireDate is null"))
                    track == null -> this.failWithError(ReaderError(ReaderErrorType.EmvError, "track is null"))
                    trackKsn == null -> this.failWithError(ReaderError(ReaderErrorType.EmvError, "tracksn is null"))
                    aid == null -> this.failWithError(ReaderError(ReaderErrorType.EmvError, "aid is null"))
                    appLabel == null && appPreferredName == null ->
                        this.failWithError(ReaderError(ReaderErrorType.EmvError, "AppLabel and AppPreferred name are null"))

                    else -> {
                        val trackData = EncryptedCardData(track, trackKsn)
                        // A PIN block is kept only when it is non-empty. It is paired with its KSN
                        // only when that KSN is still non-empty after normalizePinKsn.
                        val pinData = pinBlock?.takeUnless { it.isEmpty() }?.let {
                            if (!pinBlockKsn.isNullOrEmpty()) EncryptedCardData(it, pinBlockKsn) else EncryptedCardData(it)
                        }
                        // A non-empty preferred name wins over the label. For example, a null
                        // preferred name with label CREDIT gives CREDIT.
                        val appName = appPreferredName?.takeUnless { it.isEmpty() } ?: appLabel
                        val appKey = AppNameKey(aid, appName)
                        val emvAppData = EmvAppData(appKey, emvResultData.tlvList)
                        val cardData = CardData.ChipCardData(
                            ReadMode.Chip,
                            maskedPan,
                            expireDate,
                            cardholderName,
                            serviceCode,
                            CardBrand2.UNKNOWN,
                            trackData,
                            pinData,
                            emvAppData,
                            cvmResult
                        )
                        // Stored so that handleApprovedTlvList and handleDeclinedOnline can build
                        // on this read.
                        this.setCardData(cardData)
                        logger.indented {
                            this.log("Completing: Emv operations with Success")
                            this.grouped {
                                this.log("Result: ReadCardResult.Emv.Chip.MustGoOnline")
                                this.indented {
                                    this.logPrefixed("Card:", cardData)
                                }
                            }
                        }
                        // Completes EmvStart, EmvSelectApp, EmvOnlineResult and EmvPostPinStart
                        // with the read card, stamped with the start time.
                        this.completeChipResult(ReadCardResult.Emv.ChipResult.ChipCardRead(cardData, getStartTime()))
                    }
                }
            }
        }

        fun requestFinalConfirm() {
            logger.logMessage("mQposChipHandler: Requested HandleRequestFinalConfirm")
            posService.setEmvFinalConfirm(true)
        }

        fun handleRequestIsServerConnected() {
            logger.logMessage("mQposChipHandler: Requested HandleRequestIsServerConnected")
            posService.setEmvServerConnected(true)
        }

        /**
         * Ends an active EMV run by sending a fixed TLV string to the device as the online result.
         * The device's final result then settles the operations.
         */
        fun stopEmv() {
            logger.logMessage("mQposChipHandler: Requested stopEmv")
            this.runIfInProcess {
                this.handleOnlineResultRequest(ServerTlvResponse("", "8A025A33"))
            }
        }

        /**
         * Requires stored chip card data, but delivers ChipPinEntered carrying the declined tags
         * rather than that stored card.
         */
        fun handleDeclinedOnline(tags: EncryptedCardData?) {
            this.runIfInProcess {
                val cardData = this.getCardData()
                if (cardData == null) {
                    this.failWithError(ReaderError(ReaderErrorType.EmvError, "No previous online data present"))
                } else {
                    logger.indented {
                        this.log("Completing: Emv operations with Success")
                        this.grouped {
                            this.log("Result: ReadCardResult.Emv.Chip.OnlineResult.Declined")
                        }
                    }
                    this.completeChipResult(ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinEntered(tags))
                }
            }
        }

        /**
         * Unlike completeEmvResult, this completes EmvPostPinStart and leaves ReadCard pending.
         */
        fun completeChipResult(emv: ReadCardResult.Emv) {
            pendingRequests.completeReadCard(CardOperation.EmvStart, emv)
            pendingRequests.completeReadCard(CardOperation.EmvSelectApp, emv)
            pendingRequests.completeReadCard(CardOperation.EmvOnlineResult, emv)
            pendingRequests.completeReadCard(CardOperation.EmvPostPinStart, emv)
        }

        // Replaces 'F' digits with '*' and drops the trailing 'F' that pads an odd length
        private fun maskPan(pan: String?): String? {
            if (pan == null) {
                return null
            }
            // For example, 4761FFFFFF0119F becomes 4761******0119* and then 4761******0119. Any
            // trailing '*' is dropped, whether it came from an 'F' or was already there.
            var masked = pan.replace('F', '*')
            if (masked.endsWith('*')) {
                masked = masked.substring(0, masked.lastIndex)
            }
            return masked
        }

        // Treats an all-zero KSN as absent
        fun normalizePinKsn(ksn: String?): String? {
            if (ksn == null) {
                return null
            }
            return if (ksn == "00000000000000000000") null else ksn
        }

        /**
         * A four-character code loses its first character, so 0201 becomes 201. Codes of any other
         * length are returned unchanged.
         */
        fun normalizeServiceCode(serviceCode: String?): String? {
            if (serviceCode == null) {
                return null
            }
            var code: String = serviceCode
            if (code.length == 4) {
                code = code.substring(1)
            }
            return code
        }

        /**
         * Keeps at most the first four characters, so 123456 becomes 1234. Shorter values are
         * returned unchanged.
         */
        fun trimExpireDate(expireDate: String?): String? {
            if (expireDate == null) {
                return null
            }
            var date: String = expireDate
            if (date.length > 4) {
                date = date.substring(0, 4)
            }
            return date
        }
    }

    /**
     * Handles a contactless read in one step. The SDK result is validated, turned into
     * ChipCardData and delivered to ReadCard and EmvPostPinStart. This handler never calls
     * startEmv, so the shared inProcess flag stays false here.
     */
    open inner class NfcHandler : EmvHandler() {

        private var nfcResult: ReadCardResult.Emv.NfcResult.NfcCardRead? = null

        /**
         * Identity by default. Subclasses can override it to reformat the PAN before validation.
         */
        open fun formatPan(pan: String?): String? = pan

        /**
         * Fails ReadCard and EmvPostPinStart together, since those are the two operations this
         * handler completes.
         */
        fun failNfcRead(error: ReaderError) {
            logger.indented {
                this.log("Completing: ReadCard with Error")
                logReaderError(this, error)
            }
            pendingRequests.failReadCard(CardOperation.ReadCard, error)
            pendingRequests.failReadCard(CardOperation.EmvPostPinStart, error)
        }

        fun emitNfcResult(result: ReadCardResult.Emv) {
            pendingRequests.completeReadCard(CardOperation.ReadCard, result)
            pendingRequests.completeReadCard(CardOperation.EmvPostPinStart, result)
        }

        /**
         * When buildNfcCardData returns null, it has already failed the read, so this method only
         * returns. On success the result is stored before it is emitted.
         */
        open fun handleNfcData(nfcData: GardazoNfcResult) {
            logger.logBlock("EmvNfcHandler: Requested HandleNfcData") {
                this.grouped {
                    this.logPrefixed("Data:", nfcData)
                }
            }

            this.clearNfcState()

            val cardData = this.buildNfcCardData(nfcData)
            if (cardData == null) {
                return
            }

            val result = ReadCardResult.Emv.NfcResult.NfcCardRead(cardData, getStartTime())
            this.setNfcResult(result)
            this.emitNfcResult(result)
            logger.indented {
                this.log("Completing: ReadCard with Success")
                this.grouped {
                    this.log("Result: ReadCardResult.Emv.Nfc.MustGoOnline")
                    this.indented {
                        this.logPrefixed("Card:", cardData)
                    }
                }
            }
        }

        /**
         * Any final result fails the contactless read. Cancel also completes a pending Canceling
         * and reports HardwareCanceled. Every other value reports EmvError.
         */
        fun handleOnlineTransactionResult(result: GardazoEmvTransactionResult, list: List<TlvElement>?) {
            logger.logBlock("mQposNfcHandler: Requested HandleOnlineTransactionResult") {
                this.indented {
                    this.grouped {
                        this.logPrefixed("Result:", result)
                        this.logPrefixed("TlvList", list)
                    }
                }
            }

            val readError = when (result) {
                GardazoEmvTransactionResult.Cancel -> {
                    pendingRequests.completeAction(DeviceAction.Canceling)
                    ReaderError(ReaderErrorType.HardwareCanceled)
                }
                else -> ReaderError(ReaderErrorType.EmvError)
            }
            this.failNfcRead(readError)
        }

        /**
         * Same deferred result as the chip version, but without an in-process check. It always
         * completes ReadCard, EmvStart, EmvSelectApp and EmvOnlineResult.
         */
        fun requestCardReadMode(cardReadMode: ReadMode) {
            val postPinResult = pendingRequests.getOrCreateReadCard(CardOperation.EmvPostPinStart)
            this.completeEmvResult(
                ReadCardResult.Emv.DeferredResult(cardReadMode) { postPinResult }
            )
        }

        fun buildNfcCardData(nfcData: GardazoNfcResult): CardData.ChipCardData? {
            val cardholderName = nfcData.cardHolderName
            val pan = this.formatPan(nfcData.cardNumber)
            val track = nfcData.track
            val trackKsn = nfcData.trackKsn
            val serviceCode = nfcData.serviceCode
            val expireDate = nfcData.expireDate
            val pinBlock = nfcData.pinData?.pinBlock
            val pinBlockKsn = nfcData.pinData?.pinBlockKsn
            val appLabel = nfcData.appLabel
            val appPreferredName = nfcData.appPreferredName
            // aid falls back to dedicatedFn when null or empty, and to an empty string when both
            // are missing.
            val aid = nfcData.aid?.takeUnless { it.isEmpty() }
                ?: nfcData.dedicatedFn?.takeUnless { it.isEmpty() }
                ?: ""
            var cvmResult = CvmResult.SIGNATURE
            try {
                val cvm = nfcData.cvmResult
                if (cvm != null) {
                    val parsed = CvmResultParser.fromCvmResults(cvm)
                    if (parsed != null) {
                        cvmResult = parsed
                    }
                }
            } catch (ex: IllegalStateException) {
                this.failNfcRead(
                    ReaderError(
                        ReaderErrorType.EmvError,
                        "CVM result is Malformed"
                    )
                )
            }

            // The first failing check wins. A non-empty tlvList is required last, after the other
            // fields have passed.
            val error = when {
                pan == null -> ReaderError(ReaderErrorType.EmvError, "expireDate is null")
                track == null -> ReaderError(ReaderErrorType.EmvError, "track is null")
                trackKsn == null -> ReaderError(ReaderErrorType.EmvError, "tracksn is null")
                expireDate == null -> ReaderError(ReaderErrorType.EmvError, "expireDate is null")
                appLabel == null && appPreferredName == null ->
                    ReaderError(ReaderErrorType.EmvError, "AppLabel and AppPreferred name are null")

                else -> {
                    val tlvList = nfcData.tlvList
                    if (tlvList != null && !tlvList.isEmpty()) {
                        val appName = appPreferredName?.takeUnless { it.isEmpty() } ?: appLabel
                        val appKey = AppNameKey(aid, appName)
                        val trackData = EncryptedCardData(track, trackKsn)
                        val pinData = pinBlock?.takeUnless { it.isEmpty() }?.let {
                            if (!pinBlockKsn.isNullOrEmpty()) EncryptedCardData(it, pinBlockKsn) else EncryptedCardData(it)
                        }
                        val emvAppData = EmvAppData(appKey, nfcData.tlvList)
                        return CardData.ChipCardData(
                            ReadMode.Nfc,
                            pan,
                            expireDate,
                            cardholderName,
                            serviceCode,
                            CardBrand2.UNKNOWN,
                            trackData,
                            pinData,
                            emvAppData,
                            cvmResult
                        )
                    }
                    ReaderError(ReaderErrorType.EmvError, "TlvList is null or empty")
                }
            }
            // Reached only when a check failed. Both pending operations are failed and callers
            // receive null.
            this.failNfcRead(error)
            return null
        }

        fun clearNfcState() {
            logger.logMessage("NfcHandler: Clearing")
            this.nfcResult = null
        }

        fun setNfcResult(result: ReadCardResult.Emv.NfcResult.NfcCardRead?) {
            this.nfcResult = result
        }

        fun getNfcResult(): ReadCardResult.Emv.NfcResult.NfcCardRead? = nfcResult
    }

    /**
     * Validates a swipe result, builds SwipeCardData and completes ReadCard. On any failure it
     * fails ReadCard and schedules a device reset.
     */
    open inner class SwipeHandler {

        private var swipeResult: ReadCardResult.SwipeCardRead? = null

        fun handleSwipeResult(tradeResultData: GardazoSwipeResult) {
            logger.logBlock("SwipeHandler: Requested HandleResult") {
                this.grouped {
                    this.logPrefixed("TradeResultData:", tradeResultData)
                }
            }
            this.clearSwipeState()

            // PAN is upper-cased and X mask characters become '*'. For example, 476173xxxxxx0119
            // becomes 476173******0119. cardNumber keeps the raw value for the encrypted payload
            // below.
            val pan = tradeResultData.cardNumber?.uppercase(Locale.ROOT)?.replace('X', '*')
            val serviceCode = tradeResultData.serviceCode
            val expireDate = tradeResultData.expireDate
            val cardHolderName = tradeResultData.cardHolderName
            val cardNumber = tradeResultData.cardNumber ?: ""
            val encTrackData2 = tradeResultData.encTrackData2
            val trackKsn = tradeResultData.trackKsn

            // The service code must have exactly 3 characters and the PAN at least 6. Expiry,
            // encrypted track 2 and track KSN must each be present. Only the first failure is
            // reported.
            val errorMessage = when {
                serviceCode.isNullOrEmpty() || serviceCode.count() != 3 -> "Service Code is null or invalid"
                pan.isNullOrEmpty() || pan.count() < 6 -> "PAN is null or invalid"
                expireDate == null -> "ExpireDate is null or invalid"
                encTrackData2.isNullOrEmpty() -> "EncTrackData2 is null or invalid"
                trackKsn.isNullOrEmpty() -> "TrackKSN is null or invalid"
                else -> null
            }
            if (errorMessage != null) {
                this.failSwipe(errorMessage)
                return
            }

            // The non-null assertions rely on the checks above. The encrypted payload joins the
            // raw card number and encrypted track 2 with '=', under the track KSN.
            val result = ReadCardResult.SwipeCardRead(
                CardData.SwipeCardData(
                    pan!!,
                    expireDate!!,
                    cardHolderName,
                    serviceCode!!,
                    EncryptedCardData(
                        "$cardNumber=$encTrackData2",
                        trackKsn!!
                    ),
                    null,
                    false,
                ),
                getStartTime()
            )
            this.swipeResult = result
            logger.indented {
                this.log("Completing: ReadCard with success")
                this.grouped {
                    this.logPrefixed("Result:", result)
                }
            }
            pendingRequests.completeReadCard(CardOperation.ReadCard, result)
        }

        /**
         * Fails ReadCard with SwipeError and this message, then resets the device after the 400 ms
         * pause so it can accept another read.
         */
        fun failSwipe(error: String) {
            logger.indented {
                this.log("Completing: ReadCard with Error")
                this.grouped {
                    this.log("Error: SwipeError - $error")
                }
            }
            pendingRequests.failReadCard(
                CardOperation.ReadCard,
                ReaderError(ReaderErrorType.SwipeError, error)
            )
            reset()
        }

        fun getSwipeResult(): ReadCardResult.SwipeCardRead? = this.swipeResult

        fun clearSwipeState() {
            logger.logMessage("SwipeHandler: Clearing")
            this.swipeResult = null
        }
    }

    // region CardReader

    override fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>> {
        this.logger.logMessage("Requested: Start chip EMV")
        // The LiveData is created before the coroutine starts, so the caller always gets it, even
        // when runIfConnected fails the request at once.
        val result = this.pendingRequests.getOrCreateReadCard(CardOperation.EmvStart)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.doStartChipEmv()
        }
        return result
    }

    override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> {
        this.logger.logBlock("Requested: Continue CHIP process with online result") {
            this.grouped {
                this.logPrefixed("TLVs:", data.tlv)
            }
        }

        // The EmvOnlineResult LiveData is settled by the chip handler once the device reports its
        // final result.
        val result = this.pendingRequests.getOrCreateReadCard(CardOperation.EmvOnlineResult)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.doHandleOnlineResultRequest(data)
        }
        return result
    }

    override fun continueEmvProcessWithApp(emvApp: EmvApplication): LiveData<Operation<ReaderError, ReadCardResult>> {
        this.logger.logBlock("Requested: Continue emv process with selected emvApp") {
            this.grouped {
                this.logValue("EmvApp:", emvApp)
            }
        }

        // Settled by the chip handler after the device continues with the chosen application, or
        // at once with InvalidEmvApp.
        val result = this.pendingRequests.getOrCreateReadCard(CardOperation.EmvSelectApp)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.doContinueEmvProcessWithApp(emvApp)
        }
        return result
    }

    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        this.logger.logMessage("Requested: Stop waiting for card")
        // Stops a pending card wait by resetting the device. Success arrives as a DEVICE_RESET
        // error, which cancelingError handles.
        return this.cancelWithReset()
    }

    override fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        this.logger.logBlock("Requested: Prepare for processing") {
            this.grouped {
                this.log("ReaderConfiguration: $readerConfiguration")
            }
        }
        // In this class, only error paths settle this action: the CMD_ERROR branch of
        // connectedError and the general fail paths. doPrepare receives the configuration.
        val result = this.pendingRequests.getOrCreateAction(DeviceAction.PreparingForProcess)
        this.mCoroutineScope.launch {
            this@GardazoHardwareReader.doPrepareForProcessing(readerConfiguration)
        }
        return result
    }

    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> {
        this.logger.logBlock("Requested: Continue NFC process with online result") {
            this.grouped {
                this.logPrefixed("TLVs:", data.tlv)
            }
        }
        // Does not contact the device. The response's classification alone decides the outcome:
        // Success gives an empty success, and any other type gives EmvDeclined, in a LiveData that
        // already holds that value.
        val result: MutableLiveData<Operation<ReaderError, Unit>> = when (data.classify()) {
            ServerTlvResponse.ResponseType.Success -> MutableLiveData(Operation.Success.EmptySuccess())
            else -> MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.EmvDeclined)))
        }
        return result
    }

    override fun stopEmv(): LiveData<Operation<ReaderError, Unit>> {
        this.logger.logMessage("Requested: Stop EMV")
        // Shares the Canceling action with stopWaitingForCard. Either request settles the same
        // LiveData.
        val result = this.pendingRequests.getOrCreateAction(DeviceAction.Canceling)
        this.mCoroutineScope.launch {
            this@GardazoHardwareReader.doStopEmv()
        }
        return result
    }

    override fun startReaderTransaction(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {

        this.logger.logBlock("Requested: Start reader transaction") {
            this.grouped {
                this.log("Request: $request")
            }
        }

        // ReadCard is completed by whichever read path fires first: chip insertion, contactless
        // result or swipe result.
        val result = this.pendingRequests.getOrCreateReadCard(CardOperation.ReadCard)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.doStartReaderTransaction(request)
        }
        return result
    }

    /**
     * Maps the supported read modes to a device mode. For example, swipe and chip without
     * contactless gives SwipeInsert. Swipe with contactless but no chip, and no mode at all, both
     * give null, which fails the transaction with ReaderTransactionRequestNotSupported.
     */
    fun readModeFor(request: TransactionRequest): GardazoReadMode? {
        val supportsSwipe = request.supportsReadMode(ReadMode.Swipe)
        val supportsInsert = request.supportsReadMode(ReadMode.Chip)
        val supportsTap = request.supportsReadMode(ReadMode.Nfc)

        return when {
            supportsSwipe && supportsInsert && supportsTap -> GardazoReadMode.SwipeTapInsert
            supportsSwipe && supportsInsert && !supportsTap -> GardazoReadMode.SwipeInsert
            supportsSwipe && !supportsInsert && supportsTap -> null
            supportsSwipe && !supportsInsert && !supportsTap -> GardazoReadMode.Swipe
            !supportsSwipe && supportsInsert && supportsTap -> GardazoReadMode.TapInsert
            !supportsSwipe && supportsInsert && !supportsTap -> GardazoReadMode.Insert
            !supportsSwipe && !supportsInsert && supportsTap -> GardazoReadMode.Tap
            else -> null
        }
    }

    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        this.logger.logMessage("Requested: Get info")
        // The result arrives through the id-then-info callback chain started by doGetInfo.
        val result = this.pendingRequests.getOrCreateReaderInfo()
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.doGetInfo()
        }
        return result
    }

    override fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> {
        this.logger.logBlock("Requested: Connect to device") {
            this.grouped {
                this.log("Device: $scanData")
            }
        }

        // Completed by onConnected. It fails through connectError, onDisconnected or the checks in
        // connectDevice.
        val result = this.pendingRequests.getOrCreateAction(DeviceAction.Connection)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.connectDevice(scanData)
        }
        return result
    }

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        logger.logMessage("Requested: Disconnect")
        val result = this.pendingRequests.getOrCreateAction(DeviceAction.Disconnection)
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.handleDisconnectRequest()
        }
        return result
    }

    /**
     * When already NotConnected, Disconnection succeeds at once. Otherwise it waits for
     * onDisconnected, or for an error, which onError routes to logError because state is
     * Disconnecting.
     */
    fun handleDisconnectRequest() {
        if (state == ConnectionState.NotConnected) {
            this.pendingRequests.completeAction(DeviceAction.Disconnection)
        }
        else {
            state = ConnectionState.Disconnecting
            posService.disconnect()
        }
    }

    // endregion

    // region Helpers

    fun getStartTime(): DateTime = startTime ?: clock.now()

    /**
     * Passing null makes getStartTime use the clock again.
     */
    fun setStartTime(startTime: DateTime?) {
        this.startTime = startTime
    }

    /**
     * Called on disconnect and on every connect error handled by connectError.
     */
    fun resetConnection() {
        posService.finish()
    }

    /**
     * Writes the error type name and message into the given log context, so the line nests under
     * that context's heading.
     */
    fun logReaderError(node: LogContext, error: ReaderError) {
        node.grouped {
            this.log("Error: ${error.type.name} - ${error.message}")
        }
    }

    fun logDeviceError(node: LogContext, error: TypeDescription) {
        node.grouped {
            this.log("Error: ${error.type.name} - ${error.description}")
        }
    }

    /**
     * Fails only the pending reader-info request. Other pending operations are unaffected.
     */
    fun completeGetInfoWithError(message: String) {
        this.logger.logBlock("Completing: GetInfo with error") {
            this.grouped {
                this.log("Error : GetInfoError - $message")
            }
        }
        this.pendingRequests.failReaderInfo(ReaderError(ReaderErrorType.GetInfoError, message))
    }

    /**
     * If AlreadyConnectedException escapes initializeSdk or the Bluetooth connect call, Connection
     * fails with ConnectionError. Only Bluetooth interfaces are passed to the SDK. Any other
     * interface fails Connection with InvalidDeviceConnectionInterface.
     */
    fun connectDevice(scanData: ScanData) {

        try {
            this.initializeSdk()
            this.state = ConnectionState.Connecting
            this.device = scanData
            when (val interfaceArgs = scanData.connectionInterface) {
                is ConnectionInterface.BluetoothConnection -> posService.connectBluetoothDevice(interfaceArgs.mac)
                else -> {
                    this.logger.logMessage("Connect failed: InvalidDeviceConnectionInterface")
                    this.pendingRequests.failAction(DeviceAction.Connection, ReaderError(ReaderErrorType.InvalidDeviceConnectionInterface))
                }
            }
        } catch (e: AlreadyConnectedException) {
            logger.logMessage("Connect failed: ConnectionError - AlreadyConnectedException")
            this.pendingRequests.failAction(DeviceAction.Connection, ReaderError(ReaderErrorType.ConnectionError))
        }
    }

    /**
     * Any skips the check. Inserted and NotInserted ask the device whether a card is present. On a
     * mismatch they fail ReadCard with CardMustBeInserted or MustRemoveCard and return false, so
     * the caller stops.
     */
    fun checkCardInsertion(status: CardInsertionStatus): Boolean {
        var cardInsertOk = true
        this.logger.logBlock("Checking CardInsertionState") {
            this.grouped {
                this.log("RequestedStatus: $status")
            }
        }
        when (status) {
            CardInsertionStatus.Any -> {}
            CardInsertionStatus.Inserted -> {
                if (!posService.isCardExist(20)) {
                    this.logger.logMessage("CardInsertionState: FAILED. Inserted requested, but was not inserted.")
                    this.pendingRequests.failReadCard(CardOperation.ReadCard, ReaderError(ReaderErrorType.CardMustBeInserted))
                    cardInsertOk = false
                }
            }
            CardInsertionStatus.NotInserted -> {
                if (posService.isCardExist(20)) {
                    this.logger.logMessage("CardInsertionState: FAILED. Not inserted requested, but was inserted.")
                    this.pendingRequests.failReadCard(CardOperation.ReadCard, ReaderError(ReaderErrorType.MustRemoveCard))
                    cardInsertOk = false
                }
            }
        }
        return cardInsertOk
    }

    /**
     * Returns at once. The reset runs in the coroutine scope after the 400 ms pause, and only
     * while the reader is not NotConnected.
     */
    open fun reset() {
        this@GardazoHardwareReader.mCoroutineScope.launch {
            this@GardazoHardwareReader.sleep()
            this@GardazoHardwareReader.doReset()
        }
    }

    suspend fun sleep() {
        this.logger.logMessage("Sleeping for 400ms")
        delay(400L)
    }

    /**
     * Goes through runIfConnected, so a reset requested after a disconnect fails every pending
     * request with ConnectionError instead of reaching the device.
     */
    suspend fun doReset() {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.posService.reset()
        }
    }

    abstract suspend fun doPrepare(config: TerminalConfig)

    abstract fun initializeSdk()

    /**
     * Only NotConnected blocks func. Connecting, Disconnecting and Canceling all let it run. A
     * blocked call fails every pending request with ConnectionError, not only the one it was
     * serving.
     */
    suspend fun runIfConnected(func: suspend () -> Unit) {
        when (this.state) {
            ConnectionState.NotConnected -> {
                this.pendingRequests.failAllPending(ReaderError(ReaderErrorType.ConnectionError))
            }
            else -> {
                func()
            }
        }
    }

    /**
     * Asks for the device id. onIdResult stores it and requests device info, and onInfoResult
     * completes reader info.
     */
    suspend fun doGetInfo() {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.posService.getPosId()
        }
    }

    /**
     * state is set to Canceling before the reset, so the DEVICE_RESET error that follows reaches
     * cancelingError, which completes the Canceling action.
     */
    private suspend fun doCancelWithReset() {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.state = ConnectionState.Canceling
            this@GardazoHardwareReader.posService.reset()
        }
    }

    fun cancelWithReset(): LiveData<Operation<ReaderError, Unit>> {
        val result = this.pendingRequests.getOrCreateAction(DeviceAction.Canceling)
        this.mCoroutineScope.launch {
            this@GardazoHardwareReader.doCancelWithReset()
        }
        return result
    }

    suspend fun doPrepareForProcessing(config: TerminalConfig) {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.doPrepare(config)
        }
    }

    suspend fun doContinueEmvProcessWithApp(emvApp: EmvApplication) {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.emvChipHandler.handleEmvAppChoice(emvApp)
        }
    }

    suspend fun doHandleOnlineResultRequest(data: ServerTlvResponse) {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.emvChipHandler.handleOnlineResultRequest(data)
        }
    }

    suspend fun doStartChipEmv() {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.emvChipHandler.startEmv()
        }
    }

    /**
     * Canceling routes device errors to cancelingError. When no EMV run is active, stopEmv's
     * in-process check ends in failWithError, which completes Canceling and returns state to
     * Connected.
     */
    suspend fun doStopEmv() {
        this@GardazoHardwareReader.runIfConnected {
            this@GardazoHardwareReader.state = ConnectionState.Canceling
            this@GardazoHardwareReader.emvChipHandler.stopEmv()
        }
    }

    suspend fun doStartReaderTransaction(request: TransactionRequest) {
        this@GardazoHardwareReader.runIfConnected {
            // A failed insertion check has already failed ReadCard, so this block only returns.
            if (!this@GardazoHardwareReader.checkCardInsertion(request.cardInsertionStatus)) {
                return@runIfConnected
            }
            logger.logMessage("CardInsertionState: OK. Proceeding")

            val mode: GardazoReadMode? = readModeFor(request)

            // Sale is sent to the device as Goods. Cancel and Refund are both sent as Refund.
            val txnType = when (request.transactionType) {
                TransactionType.Sale -> GardazoTransactionType.Goods
                TransactionType.Cancel,
                TransactionType.Refund -> GardazoTransactionType.Refund
            }
            // The mode is checked only after the transaction type is mapped. A null mode fails
            // ReadCard before any amount is sent.
            if (mode == null) {
                logger.logMessage("Start reader transaction failed: ReaderTransactionRequestNotSupported")
                this@GardazoHardwareReader.pendingRequests.failReadCard(
                    CardOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReaderTransactionRequestNotSupported)
                )
                return@runIfConnected
            }

            // The amount and type are set before waiting for a card, so the device knows them when
            // the card is presented.
            this@GardazoHardwareReader.posService.setAmount(request.amount, txnType)

            try {
                // The timeout is converted from milliseconds to whole seconds by integer division.
                // For example, 30500 becomes 30.
                this@GardazoHardwareReader.posService.waitForCard(mode, (request.timeout / 1000).toInt())
            } catch (ex: DataException) {
                // A DataException from the wait call fails ReadCard with
                // ReaderTransactionRequestNotSupported.
                this@GardazoHardwareReader.pendingRequests.failReadCard(
                    CardOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReaderTransactionRequestNotSupported)
                )
            }
        }
    }

    // endregion

}
