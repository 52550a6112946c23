/*
 * Drives a card terminal's EMV kernel, pinpad, LEDs and beeper through a bound device service to
 * read swiped, inserted and contactless cards, and hands each outcome to callers as LiveData
 * operations. Public calls create a LiveData and launch work on the configured coroutine scope.
 * Hardware calls that report results go through runOnService or runOnServiceIfEmv, which fail the
 * operation with ConnectionError when no connected service exists; cleanup calls use
 * withConnectedService and skip silently. startReaderTransaction waits for a card: a swipe goes to
 * SwipeSession, a contactless tap prepares and starts EmvSession at once, and a chip power-up only
 * prepares it until startChipEmv is called. EmvSession then answers kernel callbacks with
 * per-transaction state that resetSession clears, while the parsed reader configuration, terminal
 * configuration, service and nfcActive are shared by both sessions.
 */
package app.card.reader

import android.os.Bundle
import android.os.Parcel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.emv2.CvmResult
import app.emv2.EmvAppData
import app.emv2.EmvApplication
import app.emv.toMap
import app.card.AppNameKey
import app.card.AppVersionKey
import app.card.Bin
import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.selderix.configuration.ConfigurationParser
import app.config2.FileIntegrityCheck
import cvm.CvmResultParser
import device.service.DeviceServiceClient
import device.service.DeviceServiceClient.BinderException
import emvservice.EmvService
import app.api.Led
import app.api.Pinpad
import tlv.TlvEncoder
import reader.error.ReaderError
import reader.error.ReaderErrorFactory
import reader.error.ReaderErrorType
import codec.hex.fromHex
import codec.hex.hexToString
import codec.hex.toHex
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import kotlinx.coroutines.launch
import app.logging.LogContextFactory
import app.logging.LogLevel
import readmode.ReadMode
import app.transaction.types.TransactionType
import operation.Operation
import operation.flatMapSuccess
import operation.mapSuccess
import operation.postEmptySuccess
import operation.postError
import operation.postSuccess
import operation.untilComplete
import hardware.CardReader
import app.resource.ResourceSource
import app.emv.response.ServerTlvResponse
import app.emv.response.formatTlv
import app.device2.ScanData
import settings.ReaderConfig
import pos.reader.CardInsertionStatus
import app.emv.config.TerminalConfig
import app.time.Clock
import emv.tlv.TlvCodec
import emv.tlv.TlvElement
import app.payments.transaction.AppNameResolver
import app.payments.transaction.TransactionRequest
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements CardReader for one bound device service. connectToDevice must run first: hardware
 * calls need service, and only onConnected sets it, so calls made earlier fail with
 * ConnectionError. panMasker is used here only for its mask call on the chip PAN.
 */
class SmartPosHardwareReader(
    private val clock: Clock,
    configuration: SmartPosHardwareReaderConfiguration,
    private val configurationFileValidator: FileIntegrityCheck,
    private val panMasker: AppNameResolver,
    private val bitmapFormatFactory: (Map<String, Any>) -> Bundle,
) : CardReader {

    /**
     * Turns a transaction amount into the kernel's integer form through format(...).toLong(); used
     * for importAmount and for authAmount in the kernel start map.
     */
    private val moneyConverter = configuration.moneyConverter
    /**
     * The single connection object that connectToDevice attaches listeners to and connects; every
     * call reuses it rather than creating a new one.
     */
    private val initialConnection = configuration.smartPosConnection
    /**
     * Null until connectToDevice runs. A null connection counts as connected in runOnService and
     * withConnectedService, so in that case only service decides whether hardware calls run.
     */
    private var connection: ServiceConnection2? = null
    private val coroutineScope = configuration.coroutineScope
    /**
     * Parses the reader configuration stream that emvConfig supplies; emvConfig is also what
     * configurationFileValidator verifies and stores in the getInfo path.
     */
    private val configLoader = configuration.configurationParser
    private val emvConfig = configuration.readerConfigFileWrapper
    /**
     * Its values go into the kernel start map for one read mode ordinal and into every DUKPT PIN
     * request made by startEmvWithKeyFor.
     */
    private val tlvMapProvider = configuration.pinKeyboardConfiguration
    /**
     * Decides from BIN, amount and mode whether a contactless read must also ask for a PIN (see
     * checkBinAndPinDecide).
     */
    private val cardRuleChecker = configuration.pinDecider
    /**
     * Cache of the parsed configuration: configureEmvWithFiles reads the file only while this is
     * null, and later calls reuse the cached value.
     */
    private var readerConfig: ReaderConfig? = null
    /**
     * Set by prepareForProcessing; when its CountryCode item is a String, it is used for tag9F1A
     * instead of the file's country code.
     */
    private var terminalConfig: TerminalConfig? = null
    /**
     * Assigned only in onConnected. disconnect leaves it set, so runOnService relies on
     * connection.isConnected to refuse a service whose connection is down.
     */
    private var service: DeviceServiceClient? = null
    /**
     * The operation of the current startReaderTransaction. tryAgain hands it back; disconnect,
     * terminate and continueNfcProcessWithOnlineResult drop it, after which tryAgain fails.
     */
    private var pendingOperation: MutableLiveData<Operation<ReaderError, ReadCardResult>>? = null
    /**
     * Shared by both sessions: onRequestInputPIN sets it for a contactless read, which stops
     * onRequestGarviTra from beeping a second time; resetSwipe clears it.
     */
    private var nfcActive = false
    private val logger = configuration.logContextFactory.createForLevel("SmartPosHR", LogLevel.Info, "--------------------------------------------------")


    /**
     * Listens to the EMV kernel for one transaction at a time. Each public call stores the
     * caller's LiveData in operation, and later kernel callbacks post to whatever is stored there
     * through runWithService; once resetSession has nulled it, a late callback aborts the kernel
     * instead of posting. prepare must come before start, because start fails with EmvError when
     * config is null.
     */
    private inner class EmvSession(logContextFactory: LogContextFactory) : EmvService.EmvListener {

        // The LiveData that kernel callbacks answer. Each continue call replaces it, so results
        // after a continue reach the newest caller, not the earlier one.
        private var operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>? = null
        // Transaction request, type and read mode stored by prepare; most callbacks fail with
        // EmvError or abort when it is null.
        private var config: SmartPosEmvConfig? = null
        private val logger = logContextFactory.createForLevel("SmartPosHR-EMV", LogLevel.Info, "--------------------------------------------------")

        // Set when the kernel asks for a PIN; continueWithPin needs this and pinOnline, along with
        // cardNumberBytes and config.
        private var pinRequired = false
        private var pinOnline: Boolean? = null

        private var cardData: CardData.ChipCardData? = null
        // Set by emitSuccessChip on a successful chip or contactless read; onTransactionResult
        // needs it to turn a completed transaction into a ChipPinCardRequest.
        private var lastCardData: CardData.ChipCardData? = null
        // PIN data from the last DUKPT entry. While set, handleEmvTlvs uses it instead of tags
        // C7/C1, and a contactless read skips its own PIN step.
        private var encryptedCardData: EncryptedCardData? = null
        private val emvApps = ArrayList<EmvApplication>()
        // PAN bytes used as the DUKPT key input: filled by onConfirmCardInfo, or read from the
        // kernel's PAN in onRequestInputPIN while still null.
        private var cardNumberBytes: ByteArray? = null

        // Answers an onSelectApplication prompt. Only an AppVersionKey equal to one in emvApps is
        // imported, as its code plus one (code 0 imports 1, code 2 imports 3); anything else
        // imports 0. The outcome comes back later through kernel callbacks posting to this
        // operation.
        fun continueWithApp(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>, emvApp: EmvApplication) {
            logger.logBlock("Requested: continueWithApp") {
                withLowerChild { log("emvApp : $emvApp") }
            }

            this.operation = operation

            runWithService(operation) { service, _ ->
                if (emvApp is AppVersionKey && emvApps.contains(emvApp)) {
                    service.emv.importAppSelect(emvApp.code + 1)
                } else {
                    service.emv.importAppSelect(0)
                }
            }
        }

        // Runs when the caller invokes the DeferredResult posted by onRequestInputPIN. With all
        // four values present it opens DUKPT PIN entry on the pinpad; the confirmed PIN block is
        // stored and then imported into the kernel. If any value is missing it aborts the kernel,
        // posts an EmvError naming the first missing item in the order checked, and resets the
        // session.
        fun continueWithPin(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>) {
            this.operation = operation
            runWithService(operation) { service, safeOperation ->
                val cardNumber = cardNumberBytes
                if (pinRequired && cardNumber != null && pinOnline != null && config != null) {
                    // deferPIN is the saved pinOnline flag, and the mode comes from the prepared
                    // config, so only a chip read marks the pinpad request as ICC.
                    startEmvWithKeyFor(cardNumber, pinOnline!!, service, config!!.mode, object : AbstractReadCallback<ReadCardResult>(operation) {
                        override fun onConfirmDukpt(pinBlock: ByteArray?, ksn: ByteArray?) {
                            storeCardNumberAndPin(pinBlock, ksn)
                            sendPinOrSkip(pinBlock, safeOperation)
                        }

                        override fun onError(errorCode: Int) {
                            postLastError(operation)
                        }
                    })
                } else {
                    service.emv.abortEMV()
                    if (!pinRequired) {
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "EMV PIN is not required"))
                    } else if (pinOnline == null) {
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "Pin online NOT SET"))
                    } else if (cardNumberBytes == null) {
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "mCardNumberBytes is NULL"))
                    } else if (config == null) {
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "mConfig is NULL"))
                    }
                    resetSession()
                }
            }
        }

        // Feeds the host's answer into the kernel for an inserted card only: swipe and contactless
        // modes fail with EmvError and leave the session as is, and a null mode stops the kernel
        // and resets the session.
        fun continueWithOnlineResult(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>, serverTlv: ServerTlvResponse) {
            logger.logBlock("Requested: continueWithOnlineResult") {
                withLowerChild { log("serverTlv : $serverTlv") }
            }
            this.operation = operation

            runWithService(operation) { service, _ ->
                when (val mode = config?.mode) {
                    ReadMode.Swipe,
                    ReadMode.Nfc -> {
                        logger.logBlock("Called from a $mode tx, which is invalid") {
                            withChild { log("Failing with EmvError") }
                        }
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "Only ChipEmv supported"))
                    }
                    ReadMode.Chip -> {
                        // The 8A value as written by formatTlv picks respCode: the first listed
                        // value gives "00" plus an authCode taken from tag 89 as a string, or
                        // "000001" without 89; the three others give "05"; any other value leaves
                        // respCode out of the map.
                        val map = LinkedHashMap<String, Any>()
                        map["isOnline"] = true
                        when (serverTlv.tlv8A.formatTlv()) {
                            "8A023030" -> {
                                map["respCode"] = "00"
                                map["authCode"] = serverTlv.tlv89?.value()?.hexToString() ?: "000001"
                            }
                            "8A023035",
                            "8A025A31",
                            "8A025A33" -> map["respCode"] = "05"
                        }
                        // field55 is passed through unchanged; the final outcome of a taken result
                        // arrives later in onTransactionResult.
                        map["field55"] = serverTlv.field55
                        service.emv.sendOnlineResult(map) { result, _ ->
                            // 0 (TC) and 1 (AAC) go on through onTransactionResult; any other code
                            // means the kernel did not take the result, and the transaction ends here.
                            if (result != 0 && result != 1) {
                                stopEmv()
                                operation.postError(ReaderError(ReaderErrorType.EmvError, "Online result not imported: $result"))
                            }
                        }
                    }
                    null -> {
                        logger.logBlock("Read mode (saved) was null") {
                            withChild {
                                log("StopingEmv")
                                log("Cleaning")
                                log("Failing with EmvError")
                            }
                        }
                        stopEmv()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "mode is null"))
                    }
                }
            }
        }

        // Gate for every kernel callback. With an operation it runs function through runOnService,
        // so a missing or disconnected service becomes ConnectionError on that operation. A null
        // operation means the session was reset or never started: function is skipped, and the
        // kernel is aborted and the session cleared, with binder failures ignored.
        private fun runWithService(
            operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>?,
            function: (DeviceServiceClient, MutableLiveData<Operation<ReaderError, ReadCardResult>>) -> Unit
        ) {
            if (operation != null) {
                this@SmartPosHardwareReader.runOnService(operation) { service ->
                    function(
                        service,
                        operation
                    )
                }
            } else {
                withConnectedService { service ->
                    service.emv.abortEMV()
                    resetSession()
                }
            }
        }

        // Copies the card data with pinData in the slot that handleEmvTlvs fills with the C7/C1
        // data, and sets the CVM result to PIN; every other field is carried over unchanged.
        fun CardData.ChipCardData.withPin(pinData: EncryptedCardData?): CardData.ChipCardData =
            CardData.ChipCardData(
                mode,
                maskedPan,
                expireDate,
                cardHolderName,
                serviceCode,
                cardBrand,
                trackData,
                pinData,
                tlvs,
                CvmResult.PIN
            )

        // Needs a prior prepare. Gets the reader configuration (cached, else parsed from
        // emvConfig) and then starts the kernel; a bad file posts ConfigurationError to this
        // operation instead.
        fun start(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>) {
            logger.logBlock("Requested: start") {
                withLowerChild { log("Config: $config") }
            }
            val currentConfig = this.config
            if (currentConfig != null) {
                this.operation = operation
                configureEmvWithFiles(emvConfig, operation) { readerConfig ->
                    mapAndStart(currentConfig, readerConfig)
                }
            } else {
                logger.logBlock("CurrentConfig is null") {
                    withChild { log("failing with EmvError") }
                }
                operation.postError(ReaderError(ReaderErrorType.EmvError))
            }
        }

        // Aborts the kernel and clears the session when a connected service exists; with none it
        // does nothing, and the session keeps its state.
        fun stop() {
            logger.logBlock("Requested: stop") {
                withChild {
                    log("abortingEMV")
                    log("cleaning")
                }
            }
            withConnectedService { service ->
                service.emv.abortEMV()
                resetSession()
            }
        }

        // Clears any previous session before storing the new request, so card data or PIN data
        // left from an earlier read cannot carry into this one.
        fun prepare(config: TransactionRequest, mode: ReadMode) {
            logger.logBlock("Requested: prepare") {
                withLowerChild {
                    log("Config: $config")
                    log("Mode: $mode")
                }
                withChild { log("cleaning") }
            }
            resetSession()
            this.config = SmartPosEmvConfig(config.transactionType, config, mode)
        }

        // Builds the start map before touching the service, so an IllegalArgumentException from
        // formatCountryCode surfaces before the kernel starts. The kernel start always uses the
        // purchase kind; the real transaction type travels in tag9C.
        private fun mapAndStart(
            currentConfig: SmartPosEmvConfig,
            config: ReaderConfig
        ) {
            val valueMap = buildEmvConfigMap(currentConfig, config)
            logger.logBlock("CurrentConfig is not null, proceeding...") {
                withLowerChild { log("Config: $currentConfig") }
                runWithService(operation = this@EmvSession.operation) { service, _ ->
                    service.emv.startEmv(EmvTags.TransactionKind.Purchase.id, valueMap, this@EmvSession)
                }
            }
        }

        // The kernel asks for the amount after startEmv; it is answered directly inside the
        // callback with importAmount.
        override fun onRequestAmount() {
            logger.logMessage("Callback Called: onRequestAmount")
            runWithService(operation = this.operation) { service, operation ->
                requestAmount(service, operation)
            }
        }

        private fun requestAmount(
            service: DeviceServiceClient,
            operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>
        ) {
            // importAmount gets the formatted amount as the first value and 0 as the second.
            // Without an amount the kernel is stopped and the session reset before the error is
            // posted.
            val amount = config?.transactionRequest?.amount
            if (amount != null) {
                service.emv.importAmount(moneyConverter.format(amount).toLong(), 0L)
            } else {
                logger.logBlock("Amount (saved) was null") {
                    withChild { log("Failiting with EmvError") }
                }
                stopEmv()
                resetSession()
                operation.postError(ReaderError(ReaderErrorType.EmvError, "amount is null"))
            }
        }

        // Confirms with procActAnaly(0) without asking the caller.
        override fun onRequestFinalConfirm() {
            logger.logMessage("Callback Called: onRequestFinalConfirm")
            runWithService(operation = this.operation) { service, _ ->
                service.emv.procActAnaly(0)
            }
        }

        // Delivers the card data for a chip or contactless read through handleEmvTlvs. For a
        // contactless read it beeps here unless onRequestInputPIN already did, as recorded in
        // nfcActive.
        override fun onRequestGarviTra(aaResult: Map<String, Any>) {
            logger.logBlock("Callback Called: onRequestGarviTra") {
                withLowerChild { logValue("aaResult", aaResult) }
            }
            runWithService(operation = this.operation) { service, operation ->
                if (config?.mode == ReadMode.Nfc && !nfcActive) {
                    startBeep()
                }

                handleEmvTlvs(aaResult, service, operation)
            }
        }

        // Does not open the pinpad. It records that a PIN is needed and whether it is online, then
        // posts a DeferredResult; PIN entry only starts when the caller runs that result, which
        // calls continueEmvProcessRequestingPin and so continueWithPin with a fresh operation.
        override fun onRequestInputPIN(isOnlinePin: Boolean, leftTime: Int) {
            logger.logBlock("Callback Called: onRequestInputPIN") {
                withLowerChild {
                    log("isOnlinePin: $isOnlinePin")
                    log("numRetries: $leftTime")
                }
            }

            val pinLog = logger.logMessage("Will proceed with PIN Request Operation")
            runWithService(operation = this.operation) { service, operation ->
                startBeep()

                if (config?.mode == ReadMode.Nfc) {
                    nfcActive = true
                }

                // Keeps a PAN already stored by onConfirmCardInfo; the kernel's PAN is fetched
                // only when none was stored.
                if (cardNumberBytes == null) {
                    cardNumberBytes = service.emv.getEMVData("PAN").fromHex()
                }
                pinLog.withChild { log("Proceeding with PIN Request Operation") }
                val transaction = config?.transactionRequest
                val cardMode = config?.mode
                pinLog.withChild {
                    logValue("mCardNumberBytes", cardNumberBytes != null)
                    logPrefixed("Request: ", transaction)
                }
                if (transaction != null && cardMode != null) {
                    pinRequired = true
                    pinOnline = isOnlinePin
                    val result = ReadCardResult.Emv.DeferredResult(cardMode) {
                        logger.logMessage("Continuing with PIN request after Deferring")
                        continueEmvProcessRequestingPin()
                    }
                    pinLog.log("Completing with Success: deferring PIN request to Proceed method")
                    operation.postSuccess(result)
                } else {
                    pinLog.withChild {
                        log("Aborting EMV")
                        log("Cleaning")
                    }
                    service.emv.abortEMV()
                    if (cardNumberBytes == null) {
                        pinLog.log("Completing with ERROR: mCardNumberBytes is null")
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "mCardNumberBytes is null"))
                    } else if (transaction == null) {
                        pinLog.log("Completing with ERROR: requested amount is null")
                        operation.postError(ReaderError(ReaderErrorType.EmvError, "requested amount is null"))
                    }
                    resetSession()
                }
            }
        }

        // An empty list posts nothing, leaving the operation pending. Each label becomes a key
        // whose third argument is its list position, which continueWithApp later turns into the
        // imported selection.
        override fun onSelectApplication(appList: List<String>) {
            logger.logBlock("Callback Called: onSelectApplication") {
                withLowerChild { log("appList: $appList") }
            }
            runWithService(operation = this.operation) { _, operation ->
                if (!appList.isNullOrEmpty()) {
                    emvApps.clear()
                    emvApps.addAll(appList.mapIndexed { index, s -> AppVersionKey(s, s, index) })
                    logger.logBlock("Completing with Success") {
                        withLowerChild { log("EmvApps : $emvApps") }
                    }

                    operation.postSuccess(
                        ReadCardResult.Emv.ChipResult.ChipAppSelection(emvApps)
                    )
                }
            }
        }

        override fun onShowMessage(message: String?) {
            logger.logBlock("Callback Called: onShowMessage") {
                withLowerChild { log("message : $message") }
            }
            // Only this one kernel message is acted on: it fails the operation with NfcTryAgain,
            // after which the caller can use tryAgain.
            if (message == "SEE_PHONE_REMOVE_AND_PRESENT_CARD") {
                runWithService(operation = this.operation) { _, pendingOperation ->
                    pendingOperation.postError(ReaderError(ReaderErrorType.NfcTryAgain))
                }
            }
        }

        // Maps the kernel's final code to the outcome of the operation. Error codes abort the
        // kernel, reset the session and post a ReaderError carrying the ERROR text from
        // resultInfo. The completion codes need lastCardData from an earlier emitSuccessChip and a
        // 9F26 tag; then the card data is posted again with the tags as a ChipPinCardRequest.
        override fun onTransactionResult(result: Int, resultInfo: Bundle?) {
            runWithService(operation = this.operation) { service, operation ->
                val info = resultInfo?.getString("ERROR")
                logger.logBlock("Callback Called: onTransactionResult") {
                    withLowerChild {
                        log("result : $result")
                        logValue("data", resultInfo.toString())
                        log("error: $info")
                    }
                }

                val mode = config?.mode
                if (mode == null) {
                    // Without a saved mode nothing is aborted or reset; only the error is posted.
                    logger.logBlock("CardMode (saved) is null, failing with EmvError")
                    operation.postError(ReaderError(ReaderErrorType.EmvError, "Config is missing"))
                    return@runWithService
                }

                when (result) {
                    EMV_APPROVED_OFFLINE -> {
                        logger.logBlock("Result is AARESULT_TC (Approved offline) which is not supported") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with EmvApprovedOffline")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvApprovedOffline))
                    }
                    EMV_CERTAIN_AAC -> {
                        logger.logBlock("Result is AARESULT_AAC") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with EmvTxRefused")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvTxRefused, info))
                    }
                    // Besides EMV_COMPLETE, the literal codes 201 and 204 take this same path.
                    EMV_COMPLETE,
                    201,
                    204 -> {
                        logger.logBlock("Result is EMV_COMPLETE/QPBOC_ARQC/QPBOC_TC/PAYPASS_COMPLETE/PAYPASS_EMV_TC")

                        val cardBeingRead = lastCardData

                        if (cardBeingRead != null) {
                            // Asks the kernel only for tag 9F26; a null or empty decode means the
                            // tag was not returned, and the caller is told the transaction must be
                            // reversed.
                            val tlvList = TlvCodec.decode(service.emv.getAppTLVList(arrayOf("9F26")))
                            if (tlvList != null && tlvList.isNotEmpty()) {
                                val result = ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinCardRequest(
                                    cardBeingRead.withTlvTags(tlvList)
                                )
                                logger.logBlock("Completing with success") {
                                    withLowerChild { log("Process: $result") }
                                }
                                operation.postSuccess(result)
                            } else {
                                logger.logBlock("tlvList is null or empty, failing with EmvErrorMustReverseTx")

                                operation.postError(ReaderError(ReaderErrorType.EmvErrorMustReverseTx))

                                resetSession()
                                service.emv.abortEMV()
                            }
                        } else {
                            logger.logBlock("mRequestedOnlineReaderResult (saved) is null, failing with EmvError")
                            operation.postError(ReaderError(ReaderErrorType.EmvError, "Not expecting online transaction"))
                            resetSession()
                            service.emv.abortEMV()
                        }

                    }
                    EMV_FAIL_BLOCK,
                    EMV_CARD_BLOCKED,
                    EMV_DATA_AUTH_FAIL -> {
                        logger.logBlock("Result is EMV_APP_BLOCKED/EMV_CARD_BLOCKED/EMV_DATA_AUTH_FAIL") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with EmvCardBlocked")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvCardBlocked, info))
                    }
                    EMV_ERROR -> {
                        logger.logBlock("Result is EMV_ERROR") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with EmvReadError")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvReadError, info))
                    }
                    EMV_FALLBACK -> {
                        logger.logBlock("Result is EMV_FALLBACK") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with FallbackRequired")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.FallbackRequired, info))
                    }
                    EMV_END_APP -> {
                        logger.logBlock("Result is END_APP") {
                            withChild {
                                log("CallingService service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with Terminated")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.Terminated, info))
                    }
                    // Treats the result bundle as the card's TLV map and reads it the same way
                    // onRequestGarviTra does; the early return skips the final resetSession, so
                    // this read's state survives.
                    EMV_APPROVED_OFFLINE_RETURN_CARD_DATA -> {
                        if (resultInfo != null) {
                            startBeep()
                            handleEmvTlvs(resultInfo.toMap(), service, operation)
                        } else {
                            operation.postError(ReaderError(ReaderErrorType.EmvApprovedOffline, "Approved offline without card data"))
                        }
                        return@runWithService
                    }
                    EMV_NOT_ECCARD,
                    EMV_UNSUPPORT_ECCARD -> {
                        logger.logBlock("Result is EMV_NOT_ECCARD/EMV_UNSUPPORT_ECCARD") {
                            withChild {
                                log("Calling service.emv.abortEmv()")
                                log("Cleaning")
                                log("Failing with EmvError")
                            }
                        }
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.EmvError, info))
                    }
                    else -> {
                        // Any code not listed above ends as ReaderErrorType.Other with the ERROR
                        // text.
                        logger.logBlock("Result is [OTHER] - Error $result")
                        service.emv.abortEMV()
                        resetSession()
                        operation.postError(ReaderError(ReaderErrorType.Other, info))
                    }
                }

                // Runs after every branch that does not return early, including the
                // ChipPinCardRequest success, so the session is empty afterwards; only the
                // card-data-returning offline code and the missing-mode case skip it.
                resetSession()
            }

        }

        // Keeps the PAN from the card info as bytes (null when absent) for a later PIN request,
        // then confirms the card to the kernel with true.
        override fun onConfirmCardInfo(data: Map<String, Any>) {

            logger.logBlock("Callback Called: onConfirmCardInfo") {
                withLowerChild { logValue("data", data.keys) }
            }
            runWithService(operation = this.operation) { service, operation ->
                if (data == null) {
                    logger.logBlock("Data is null, completing with failure: EmvError")
                    operation.postError(ReaderError(ReaderErrorType.EmvError))
                    return@runWithService
                }

                val pan = TransactionDataMapper.fromBundle(data).pan

                cardNumberBytes = if (pan != null) pan.fromHex() else null

                service.emv.importCardConfirmResult(true)
            }
        }

        // Only logs; no call goes back to the service here.
        override fun onConfirmCertInfo(certType: String?, certInfo: String?) {
            logger.logBlock("Callback Called: onConfirmCertInfo") {
                withLowerChild {
                    log("certType : $certType")
                    log("certInfo : $certInfo")
                }
            }
        }

        // Builds the final ChipCardData from the callback map plus the kernel's TLVs. Tag values
        // fill the AID, application name, cardholder fields, CVM and the C7/C1 data; the TLV
        // string without DF8129 is combined with the tracks and encrypted on the pinpad. A missing
        // masked PAN, holder name, PAN, config or CVM each fails the operation. A contactless read
        // may post a DeferredResult that takes a PIN first, a chip read posts ChipCardRead, and a
        // swipe mode throws.
        private fun handleEmvTlvs(map: Map<String, Any>, service: DeviceServiceClient, operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>) {
            val cardData = TransactionDataMapper.fromBundle(map)
            val currentConfig = config

            // Requests every tag in EmvTags.tags and appends the map's arqcData hex, or an empty
            // string when it is absent.
            val tlvData =
                service.emv.getAppTLVList(arrayOf<String?>(*EmvTags.tags)) +
                        (cardData.arqcData ?: "")

            // 5F36 is appended only when the text does not already contain it; appendAmountTag
            // builds it from the currency exponent.
            val formattedData = if (!tlvData.contains("5F36")) {
                appendAmountTag(tlvData, currentConfig)
            } else {
                tlvData
            }

            val formattedMasked = panMasker.mask(cardData.pan)
            val tlvList = TlvCodec.decode(formattedData)

            var field_9f34: String? = null
            var field_4f: String? = null
            var field_84: String? = null
            var applicationLabel: String? = null
            var field_9f12: String? = null
            var field_c1: String? = null
            var field_c7: String? = null
            var field_dff8129: String? = null

            for (tlv in tlvList) {
                logger.logBlock {
                    withLowerChild { logValue("fromChipToServerTag", tlv.tag) }
                }

                // Tags are compared in upper case. 5F20, 5F30 and 5F24 only fill fields the
                // callback map left null, so map values win over TLV values for those three.
                when (tlv.tag.uppercase(Locale.ENGLISH)) {
                    "9F34" -> field_9f34 = tlv.value
                    "4F" -> field_4f = tlv.value
                    "50" -> applicationLabel = tlv.value.hexToString()
                    "84" -> field_84 = tlv.value
                    "9F12" -> field_9f12 = tlv.value.hexToString()
                    "5F20" -> if (cardData.cardHolderName == null) cardData.cardHolderName = tlv.value.hexToString()
                    "5F30" -> if (cardData.serviceCode == null) cardData.serviceCode = tlv.value
                    "5F24" -> if (cardData.expireDate == null) cardData.expireDate = tlv.value
                    "C7" -> field_c7 = tlv.value
                    "C1" -> field_c1 = tlv.value
                    "DF8129" -> field_dff8129 = tlv.value
                }
            }

            // The AID comes from 4F, or from 84 when 4F is null or empty.
            var returnedAid = field_4f
            if (returnedAid.isNullOrEmpty() && field_84 != null) {
                returnedAid = field_84
            }

            // The application name is tag 50 when non-empty, else 9F12, which may itself be null.
            val returnedAppName = applicationLabel.takeIf { it.isNullOrEmpty().not() } ?: field_9f12
            val appVersionKey = AppNameKey(returnedAid!!, returnedAppName)

            val tlvString = encodeTags(tlvList)
            val track1 = cardData.track1
            val track2 = cardData.track2
            // Tracks and the TLV string are combined by TrackDataEncoder and then encrypted with
            // the pinpad; encryptCardData throws RuntimeException when the pinpad reports failure.
            val encodedTracks = TrackDataEncoder.encodeTracksWithEmv(track1, track2, tlvString)

            val encryptedCardData = this@SmartPosHardwareReader.encryptCardData(encodedTracks, service.pinpad)

            // PIN data already stored by this session takes priority; otherwise C7 with C1, then
            // C7 alone, else null. C1 without C7 is not used.
            val allEncryptedCardData = this@EmvSession.encryptedCardData ?: run {
                if (!field_c7.isNullOrEmpty() && !field_c1.isNullOrEmpty()) {
                    EncryptedCardData(field_c7!!, field_c1!!)
                } else if (!field_c7.isNullOrEmpty()) {
                    EncryptedCardData(field_c7!!)
                } else {
                    null
                }
            }

            if (formattedMasked == null) {
                logger.logBlock("MaskedPan is null, failing with EmvError")
                operation.postError(ReaderError(ReaderErrorType.EmvError, "MaskedPan is null"))
                return
            }
            // The cardholder name is required: a card with neither a map value nor a 5F20 tag
            // fails here, before the PAN is checked.
            if (cardData.cardHolderName == null) {
                logger.logBlock("CardHolderName is null, failing with EmvError")
                operation.postError(ReaderError(ReaderErrorType.EmvError, "CardHolderName is null"))
                return
            }

            if (cardData.pan == null) {
                logger.logBlock("Pan is null, failing with InvalidOperationForCurrentState")
                operation.postError(ReaderError(ReaderErrorType.InvalidOperationForCurrentState, "Pan is null"))
            } else {
                if (currentConfig == null) {
                    logger.logBlock("Config is null, failing with EmvError")
                    operation.postError(ReaderError(ReaderErrorType.EmvError, "Config is null"))
                    return
                }

                // 9F34 is tried first with DF8129 as fallback; null means neither gave a result.
                val cvmResult = parseCvmOrUnknown(field_9f34, field_dff8129)
                logger.logMessage("Cvm result: $cvmResult")
                if (cvmResult == null) {
                    operation.postError(ReaderError(ReaderErrorType.EmvError, "CVM result is not present"))
                    return
                }

                val cardMode = currentConfig.mode
                // The brand is always UNKNOWN here, and the tag list in EmvAppData is empty.
                var cardInfo = CardData.ChipCardData(
                    cardMode,
                    formattedMasked,
                    cardData.expireDate,
                    cardData.cardHolderName,
                    cardData.serviceCode,
                    CardBrand2.UNKNOWN,
                    encryptedCardData,
                    allEncryptedCardData,
                    EmvAppData(appVersionKey, emptyList()),
                    cvmResult
                )

                // Stored so the deferred PIN step below can replace it with the PIN-carrying copy.
                this@EmvSession.cardData = cardInfo

                when (currentConfig.mode) {
                    ReadMode.Nfc -> {
                        val hasPinData = this@EmvSession.encryptedCardData != null
                        val pan = cardData.pan ?: run {
                            operation.postError(ReaderError(ReaderErrorType.InvalidOperationForCurrentState, "Pan is null"))

                            return
                        }
                        // The PIN step is offered only when no PIN data exists yet and the rule
                        // checker answers true for the BIN, amount and mode.
                        if (!hasPinData && checkBinAndPinDecide(pan, currentConfig)) {
                            // The block runs only when the caller invokes the DeferredResult. It
                            // returns a new operation, starts DUKPT entry on the PAN with deferPIN
                            // true, and on confirmation stores the PIN, rebuilds cardInfo through
                            // withPin and posts NfcCardRead to that new operation; pinpad errors
                            // post to it as well.
                            val onRequestPin = ReadCardResult.Emv.DeferredResult(ReadMode.Nfc) {
                                val pinOperation = MutableLiveData<Operation<ReaderError, ReadCardResult>>(Operation.Loading())
                                val panBytes = pan.fromHex()
                                cardNumberBytes = panBytes
                                startEmvWithKeyFor(panBytes, true, service, ReadMode.Nfc, object : AbstractReadCallback<ReadCardResult>(pinOperation) {
                                    override fun onConfirmDukpt(pinBlock: ByteArray?, ksn: ByteArray?) {
                                        storeCardNumberAndPin(pinBlock, ksn)
                                        cardInfo = cardInfo.withPin(this@EmvSession.encryptedCardData)
                                        this@EmvSession.cardData = cardInfo
                                        emitSuccessChip(cardInfo, ReadCardResult.Emv.NfcResult.NfcCardRead(cardInfo, clock.now()), pinOperation)
                                    }

                                    override fun onError(errorCode: Int) {
                                        postLastError(pinOperation)
                                    }
                                })
                                pinOperation
                            }
                            operation.postSuccess(onRequestPin)
                        } else {
                            val result = ReadCardResult.Emv.NfcResult.NfcCardRead(
                                cardInfo, clock.now()
                            )
                            emitSuccessChip(cardInfo, result, operation)
                        }
                    }
                    ReadMode.Chip -> {
                        val result = ReadCardResult.Emv.ChipResult.ChipCardRead(
                            cardInfo,
                            clock.now()
                        )
                        emitSuccessChip(cardInfo, result, operation)
                    }
                    else -> error("SwipeMode in emvHandler")
                }
            }
        }


        // Drops DF8129 before encoding, so that tag is read for the CVM result but is not part of
        // the encrypted card data.
        private fun encodeTags(list: List<TlvElement>): String {
            val tlvString = list
                .filter { it.tag.uppercase(Locale.ENGLISH) != "DF8129" }
            return with(TlvCodec) { tlvString.encode() }
        }

        // Example: a currency whose exponent value is 2 gives the string "02", encoded as tag 5F36
        // and appended at the end. Without a config, amount, currency or exponent, the data is
        // returned unchanged.
        private fun appendAmountTag(tlvData: String, config: SmartPosEmvConfig?): String {
            val amountTag = config?.transactionRequest?.amount?.currency?.exponent?.let {
                TlvEncoder.encodeTlv(
                    "5F36",
                    String.format("%02d", it.value)
                )
            }
            return if (amountTag != null) {
                tlvData + amountTag
            } else { tlvData }
        }

        // Example: PAN "1234567890123456" gives BIN "12345678"; a PAN shorter than eight
        // characters is used whole.
        private fun checkBinAndPinDecide(
            pan: String,
            currentConfig: SmartPosEmvConfig
        ): Boolean {
            val bin = pan.take(MAX_BIN_SIZE)
            return cardRuleChecker.decide(
                Bin(bin),
                currentConfig.transactionRequest.amount,
                currentConfig.mode
            )
        }

        // The only place that sets lastCardData, which the later completion code in
        // onTransactionResult depends on.
        private fun emitSuccessChip(
            cardData: CardData.ChipCardData,
            result: ReadCardResult.Emv,
            operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>
        ) {
            lastCardData = cardData
            logger.logBlock("Completing with success") {
                withLowerChild { log("Process : $result") }
            }
            operation.postSuccess(result)
        }

        // Order: parse 9F34; if absent, use DF8129; if it parses to UNKNOWN, prefer DF8129 but
        // fall back to UNKNOWN; if parsing throws IllegalStateException, use DF8129. Any other
        // parsed value is returned as is. The result is null only when 9F34 gives nothing and
        // DF8129 is absent or fails to parse.
        private fun parseCvmOrUnknown(tlv9F34: String?, tlvDF8129: String?): CvmResult? =
            try {
                when (val cvm = tlv9F34?.let { CvmResultParser.fromCvmResults(it) }) {
                    null -> parseValue(tlvDF8129)
                    CvmResult.UNKNOWN -> parseValue(tlvDF8129) ?: CvmResult.UNKNOWN
                    else -> cvm
                }
            } catch (e: IllegalStateException) {
                parseValue(tlvDF8129)
            }

        // Returns null for a null value or when the parser throws IllegalStateException.
        private fun parseValue(tlvDF8129: String?): CvmResult? {
            if (tlvDF8129 != null) {
                try {
                    return CvmResultParser.fromOutcome(tlvDF8129)
                } catch (e: IllegalStateException) {
                }
            }
            return null
        }

        // Imports the PIN with flag 1 and the given bytes when the session's encryptedData is
        // non-empty, else with flag 0 and null. It is called right after storeCardNumberAndPin, so
        // the entry just stored decides the branch.
        private fun sendPinOrSkip(
            unencryptedPin: ByteArray?,
            operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>
        ) {
            val encryptedData = this@EmvSession.encryptedCardData?.encryptedData
            val hasEncryptedCardData = !encryptedData.isNullOrEmpty()
            if (hasEncryptedCardData) {
                runOnService(operation) { service ->
                    service.emv.importPin(1, unencryptedPin)
                }
            } else {
                runOnService(operation) { service ->
                    service.emv.importPin(0, null)
                }
            }
        }

        // Null inputs become empty strings, so the stored EncryptedCardData always gets two string
        // values.
        private fun storeCardNumberAndPin(bytes: ByteArray?, encryptedPin: ByteArray?) {
            val cardNumber = if (bytes == null) "" else bytes.toHex()
            val pin = if (encryptedPin != null) encryptedPin.toHex() else ""

            encryptedCardData = EncryptedCardData(cardNumber!!, pin!!)
        }

        // Reports the pinpad's lastError as ReaderErrorType.Other; going through runOnService
        // turns a lost service into ConnectionError instead.
        private fun postLastError(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>) {
            runOnService(operation) { service ->
                operation.postError(ReaderError(ReaderErrorType.Other, service.pinpad.lastError))
            }
        }

        // Produces the key/value map for startEmv. tag5F2A is the currency's numeric ISO code
        // padded to four digits, for example "826" becomes "0826". tag9C is 0 for Sale, 32 for
        // Refund, and 2 or 32 for Cancel depending on supportsVoid. authAmount uses the same
        // conversion as importAmount. A numeric code longer than four characters throws
        // IllegalArgumentException, which startChipEmv and processNfc turn into EmvError.
        @Throws(IllegalArgumentException::class)
        private fun buildEmvConfigMap(config: SmartPosEmvConfig, readerConfig: ReaderConfig): Map<String, Any> {
            val map = LinkedHashMap<String, Any>()
            // The card type for the kernel is picked by the raw ordinal of the read mode
            when (config.mode.ordinal) {
                // An ordinal not matched below, such as 0, adds no cardType entry at all.
                2 -> map["cardType"] = 1
                1 -> {
                    map["cardType"] = 0
                    map.putAll(tlvMapProvider.values)
                }
            }
            map["tag5F2A"] = formatCountryCode(config.transactionRequest.amount.currency.isoCode.numeric)
            // The terminal configuration's country code, when it has one, comes before the file's.
            map["tag9F1A"] = terminalConfig?.items?.get(TerminalConfig.ConfigItem.CountryCode) as? String
                ?: readerConfig.terminal.countryCode
            val transactionTypeCode = when (config.transactionType) {
                TransactionType.Sale -> 0
                TransactionType.Cancel -> if (readerConfig.terminal.supportsVoid) 2 else 32
                TransactionType.Refund -> 32
            }
            // Stored as a Byte; 0, 2 and 32 all fit without overflow.
            map["tag9C"] = transactionTypeCode.toByte()
            map["isSupportQ"] = false
            map["isSupportSM"] = false
            map["isQPBOCForceOnline"] = false
            map["CheckCardTimeOuts"] = 1
            map["authAmount"] = moneyConverter.format(config.transactionRequest.amount).toLong()
            return map
        }

        // Clears the per-transaction fields, including operation, so later kernel callbacks take
        // the abort path in runWithService.
        private fun resetSession() {
            cardNumberBytes = null
            operation = null
            config = null
            encryptedCardData = null
            pinOnline = null
            lastCardData = null
            cardData = null
            emvApps.clear()
        }
    }

    /**
     * Result codes compared in onTransactionResult; the codes 201 and 204 used there are written
     * as literals instead.
     */
    companion object {
        private const val EMV_NOT_ECCARD = 15
        private const val EMV_ERROR = 11
        private const val EMV_FALLBACK = 12
        private const val EMV_END_APP = 404
        private const val EMV_CERTAIN_AAC = 1
        private const val EMV_FAIL_BLOCK = 13
        private const val EMV_COMPLETE = 9
        private const val EMV_APPROVED_OFFLINE = 0
        private const val EMV_APPROVED_OFFLINE_RETURN_CARD_DATA = 501
        private const val EMV_CARD_BLOCKED = 14
        private const val EMV_DATA_AUTH_FAIL = 25
        private const val EMV_UNSUPPORT_ECCARD = 16

        /**
         * Number of leading PAN characters taken as the BIN.
         */
        private const val MAX_BIN_SIZE = 8
    }

    /**
     * Both sessions are created at construction; nfcSession is a SwipeSession and handles magnetic
     * stripe reads.
     */
    private val emvSession = EmvSession(configuration.logContextFactory)
    private val nfcSession = SwipeSession(configuration.logContextFactory)

    /**
     * Connects the shared connection and completes when the first connected or disconnected event
     * arrives; the listener then removes itself, so later events do not touch this result.
     */
    override fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> {
        logger.logBlock("Requested: ConnectToDevice") {
            withLowerChild { log("Device: $scanData") }
        }
        val result = ReaderErrorFactory.emptyReader()
        val listener = object : ServiceConnection2.Listener {
            override fun onDisconnected() {
                logger.logBlock("onDisconnected called") {
                    log("Completing connection operation with failure")
                }
                result.postError(ReaderError(ReaderErrorType.ConnectionError, "Service Disconnected"))
                connection?.removeListener(this)
            }

            override fun onConnected(service: DeviceServiceClient) {
                logger.logBlock("OnConnected called") {
                    log("Completiong connection operation with success")
                    withChild { log("Service: $service") }
                }

                // Runs before service is replaced, so it acts on the previously bound service:
                // card wait stopped and LEDs off. On the first connect service is null and nothing
                // happens.
                withConnectedService { previous ->
                    previous.emv.stopCheckCard()
                    previous.led.turnOffAll()
                }

                this@SmartPosHardwareReader.service = service
                result.postEmptySuccess()
                connection?.removeListener(this)
            }
        }

        connection = initialConnection.also {
            it.addListener(listener)
            it.connect()
        }

        return result
    }

    /**
     * Reads device info on the coroutine scope. If the validator accepts emvConfig as unchanged,
     * the info is returned as is; otherwise the reader configuration is written into the kernel
     * first, and the info is returned only after that succeeds, with a configuration error taking
     * its place otherwise.
     */
    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        logger.logBlock("Requested: getInfo")
        val result = ReaderErrorFactory.empty<ReaderInfo>()
        coroutineScope.launch {
            runOnService(result) {
                val cardInfo = this@SmartPosHardwareReader.getCardInfoSync(it)
                logger.logBlock("CardInfo obtained") {
                    withLowerChild { log("CardInfo: $cardInfo") }
                }
                result.postSuccess(cardInfo)
            }
        }

        // verify runs on the calling thread, before the device info has arrived.
        return if (this@SmartPosHardwareReader.configurationFileValidator.verify(emvConfig)) {
            logger.logMessage("Reader configuration hasn't been changed")
            result.mapSuccess {
                it
            }
        } else
            result.flatMapSuccess { this@SmartPosHardwareReader.createReaderConfigFromFile(it) }
    }

    /**
     * Drops the pending transaction before disconnecting. The listener completes the result only
     * on a disconnect event; a connect event is ignored.
     */
    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        pendingOperation = null
        logger.logBlock("Requested: disconnect")
        // Without a live connection, it succeeds at once (ReaderErrorFactory.loading).
        return connection?.takeIf {
            it.isConnected
        }?.let { device ->
            val result = ReaderErrorFactory.emptyReader()
            val listener = object : ServiceConnection2.Listener {
                override fun onDisconnected() {
                    logger.logBlock("onDisconnected called") {
                        log("Completing disconnection operation with success")
                    }
                    result.postEmptySuccess()
                    device.removeListener(this)
                }

                override fun onConnected(service: DeviceServiceClient) {}
            }

            device.run {
                addListener(listener)
                disconnect()
            }

            result
        } ?: ReaderErrorFactory.loading()
    }

    /**
     * Does not stop the kernel or the card wait; it forgets the pending transaction and returns an
     * operation that has already failed with Terminated.
     */
    override fun terminate(): LiveData<Operation<ReaderError, ReadCardResult>> {
        pendingOperation = null
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Terminated)))
    }

    /**
     * Stores the terminal configuration for the later country-code lookup, then stops any swipe
     * and EMV session and turns LEDs off. Fails with ConnectionError without a connected service;
     * a BinderException inside the two stops is swallowed there.
     */
    override fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        val result = ReaderErrorFactory.emptyReader()
        terminalConfig = readerConfiguration
        coroutineScope.launch {
            this@SmartPosHardwareReader.runOnServiceIfEmv(result) {
                nfcSession.stopSwipe()
                emvSession.stop()
                it.led.turnOffAll()
                result.postEmptySuccess()
            }
        }
        return result
    }

    /**
     * Meant for after startReaderTransaction reported EmptyChipResult, since onCardPowerUp is what
     * prepares the session in chip mode.
     */
    override fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Requested: startChipEmv")
        val result = ReaderErrorFactory.empty<ReadCardResult>()
        coroutineScope.launch {
            try {
                emvSession.start(result)
            } catch (e: IllegalArgumentException) {
                logger.logBlock("IllegalArgumentException thrown") {
                    withLowerChild { log("Error: $e") }
                    log("Returning Error: EmvError")
                }
                result.postError(ReaderError(ReaderErrorType.EmvError, e.message))
            }
        }
        return result
    }

    /**
     * The answer arrives on the returned operation, either from the sendOnlineResult callback or
     * later from onTransactionResult.
     */
    override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Called continueEmvProcessWithOnlineResult") {
            withLowerChild { log("data : $data") }
        }
        val result = ReaderErrorFactory.empty<ReadCardResult>()

        coroutineScope.launch {
            emvSession.continueWithOnlineResult(result, data)
        }
        return result
    }

    /**
     * Aborts without waiting; the returned ReaderErrorFactory.loading() is not tied to the abort.
     */
    override fun stopEmv(): LiveData<Operation<ReaderError, Unit>> {
        logger.logBlock("Requested: stopEmv")
        emvSession.stop()

        return ReaderErrorFactory.loading()
    }

    /**
     * Does not talk to the device: the outcome depends only on classify, with every non-Success
     * type becoming EmvDeclined.
     */
    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> {
        pendingOperation = null
        return when (data.classify()) {
            ServerTlvResponse.ResponseType.Success -> MutableLiveData<Operation<ReaderError, Unit>>(Operation.Success.EmptySuccess())
            else -> MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.EmvDeclined)))
        }
    }

    /**
     * Answers a ChipAppSelection result; the kernel's next callbacks post to the returned
     * operation.
     */
    override fun continueEmvProcessWithApp(emvApp: EmvApplication): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Called continueEmvProcessWithApp") {
            withLowerChild { log("emvApp: $emvApp") }
        }
        val result = ReaderErrorFactory.empty<ReadCardResult>()

        coroutineScope.launch {
            emvSession.continueWithApp(result, emvApp)
        }
        return result
    }

    /**
     * Private: reached only from the DeferredResult that onRequestInputPIN posts.
     */
    private fun continueEmvProcessRequestingPin(): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Called continueEmvProcessRequestingPin")
        val result = ReaderErrorFactory.empty<ReadCardResult>()

        coroutineScope.launch {
            emvSession.continueWithPin(result)
        }
        return result
    }

    /**
     * The session works on a SwipeCardRead-typed operation; mapSuccess widens each success to
     * ReadCardResult for the caller.
     */
    override fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Requested: requestSwipePin") {
            withLowerChild { logValue("swipeResult", swipeResult) }
        }
        val result = ReaderErrorFactory.empty<ReadCardResult.SwipeCardRead>()
        coroutineScope.launch {
            nfcSession.continueSwipe(result, swipeResult)
        }

        return result.mapSuccess { swipe -> swipe as ReadCardResult }
    }

    private fun processCardSwiped(pendingOperation: MutableLiveData<Operation<ReaderError, ReadCardResult>>, trackBundle: Map<String, Any>) {
        coroutineScope.launch {
            nfcSession.startSwipe(pendingOperation, trackBundle)
        }
    }

    /**
     * Prepares the session for contactless and starts the kernel straight away, without a separate
     * start call from the caller as in the chip path.
     */
    private fun processNfc(pendingOperation: MutableLiveData<Operation<ReaderError, ReadCardResult>>, config: TransactionRequest) {
        coroutineScope.launch {
            try {
                emvSession.prepare(config, ReadMode.Nfc)
                emvSession.start(pendingOperation)
            } catch (e: IllegalArgumentException) {
                pendingOperation.postError(ReaderError(ReaderErrorType.EmvError, e.message))
            }
        }
    }

    /**
     * Starts waiting for a card in the modes the request allows. The insertion rule is checked
     * first; if it fails, the operation already holds the error and no card wait starts. The red
     * LED is on during setup and is switched to green after checkCard returns. Later results of
     * the card wait are posted on this same operation.
     */
    override fun startReaderTransaction(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Requested: startReaderTransaction") {
            withLowerChild { log("Request: $request") }
        }
        this.pendingOperation = ReaderErrorFactory.empty()

        this.pendingOperation?.let { pendingOperation ->
            coroutineScope.launch {
                runOnService(pendingOperation) { service ->
                    if (checkInsertionForRequest(request, service, pendingOperation)) {
                        logger.logBlock("CardInsertionStatus: valid")

                        service.led.turnOn(Led.Lamp.Red)

                        val map = mapOf(
                            "supportMagCard" to request.supportsReadMode(ReadMode.Swipe),
                            "supportICCard" to request.supportsReadMode(ReadMode.Chip),
                            "supportRFCard" to request.supportsReadMode(ReadMode.Nfc))
                        // The request's timeout is in milliseconds; the card wait takes whole seconds.
                        service.emv.checkCard(map, TimeUnit.MILLISECONDS.toSeconds(request.timeout).toInt(), object : EmvService.CheckCardCallback {
                            override fun onCardSwiped(track: Map<String, Any>) {
                                processCardSwiped(pendingOperation, track)
                            }

                            // Only prepares the session and reports EmptyChipResult; the kernel
                            // starts when the caller calls startChipEmv.
                            override fun onCardPowerUp() {
                                emvSession.prepare(request, ReadMode.Chip)
                                pendingOperation.postSuccess(ReadCardResult.Emv.ChipResult.EmptyChipResult)
                            }

                            override fun onCardActivate() {
                                processNfc(pendingOperation, request)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                pendingOperation.postError(ReaderError(ReaderErrorType.ReadError, message))
                            }

                            override fun onTimeout() {
                                pendingOperation.postError(ReaderError(ReaderErrorType.Timeout))
                            }

                            override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int) {
                                // Each call of the device is already answered by the methods above.
                            }
                        })

                        service.led.turnOffAll()
                        service.led.turnOn(Led.Lamp.Green)
                    }
                }
            }
        }

        return this.pendingOperation!!
    }

    /**
     * Gives back the same operation from startReaderTransaction after calling untilComplete on it,
     * so a caller that received NfcTryAgain keeps listening on it.
     */
    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> {
        val pendingOperation = this.pendingOperation
        return if (pendingOperation != null) {
            pendingOperation.untilComplete()
            pendingOperation
        } else {
            ReaderErrorFactory.failure(ReaderErrorType.Other, "tryAgain() must only be invoked if ReaderErrorType.NfcTryAgain was emitted first.")
        }
    }

    /**
     * Stops the card wait and turns LEDs off; with no connected service it fails with
     * ConnectionError.
     */
    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        logger.logBlock("Requested: stopWaitingForCard")
        val result = ReaderErrorFactory.emptyReader()
        coroutineScope.launch {
            runOnServiceIfEmv(result) {
                stopWaitingForCardSync(it)
                result.postEmptySuccess()
            }
        }
        return result
    }

    /**
     * Always fails; the token is not used.
     */
    override fun updateEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>> {
        logger.logBlock("Requested: Update enablement token")
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Other, "Operation not supported by this reader")))
    }

    // Runs the block on the current service only while connected; binder failures are ignored
    private inline fun withConnectedService(block: (DeviceServiceClient) -> Unit) {
        // A null connection counts as connected here; with no service the block does not run and
        // nothing is reported.
        if (service != null) {
            val device = connection
            if (device == null || device.isConnected) {
                try {
                    block(service!!)
                } catch (ignored: BinderException) {
                }
            }
        }
    }

    /**
     * Same logic as runOnService but typed for Unit operations: ConnectionError when there is no
     * usable service, or carrying the message of a BinderException.
     */
    private fun runOnServiceIfEmv(
        pendingOperation: MutableLiveData<Operation<ReaderError, Unit>>,
        block: (DeviceServiceClient) -> Unit) {
        service?.takeIf { connection?.isConnected != false }?.let {
            try {
                block(it)
            } catch (e: BinderException) {
                pendingOperation.postError(ReaderError(ReaderErrorType.ConnectionError, e.message))
            }
        } ?: run {
            pendingOperation.postError(ReaderError(ReaderErrorType.ConnectionError))
        }
    }

    /**
     * A service is usable when set and the connection is either absent or connected. Only
     * BinderException is caught; any other exception from callback propagates to the caller.
     */
    private fun <T> runOnService(pendingOperation: MutableLiveData<Operation<ReaderError, T>>, callback: (DeviceServiceClient) -> Unit) {
        service?.takeIf { connection?.isConnected != false }?.let {
            try {
                callback(it)
            } catch (e: BinderException) {
                pendingOperation.postError(ReaderError(ReaderErrorType.ConnectionError, e.message))
            }
        } ?: run {
            pendingOperation.postError(ReaderError(ReaderErrorType.ConnectionError))
        }
    }

    /**
     * Both leading ReaderInfo fields receive the serial number; the model is always
     * SelderixSmartPos.
     */
    private fun getCardInfoSync(service: DeviceServiceClient): ReaderInfo {
        val deviceInfo = service.deviceInfo
        return ReaderInfo(
            deviceInfo.serialNo,
            deviceInfo.serialNo,
            deviceInfo.firmwareVersion,
            deviceInfo.hardwareVersion,
            ReaderModel.SelderixSmartPos
        ).also {
            logger.logBlock("Requested: getCardInfoSync") {
                withLowerChild { log("Returning: $it") }
            }
        }
    }

    /**
     * Stores the validator record only after the configuration has been applied successfully.
     */
    private fun createReaderConfigFromFile(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, ReaderInfo>> {
        logger.logMessage("Creating reader configuration from file")
        return loadEmvConfigFromFiles(emvConfig).mapSuccess {
            logger.logMessage("Reader configuration loaded")
            configurationFileValidator.store(emvConfig)
            readerInfo
        }
    }

    /**
     * Gets the configuration (cached or parsed) and writes it into the kernel's AID and CAPK
     * tables, completing the returned operation with the outcome.
     */
    fun loadEmvConfigFromFiles(emvCfg: ResourceSource): LiveData<Operation<ReaderError, Unit>> {
        val result = ReaderErrorFactory.emptyReader()
        runOnService(result) { service ->
            configureEmvWithFiles(emvCfg, result) { config ->
                applyReaderConfig(service, result, config)
            }
        }
        return result
    }

    /**
     * Calls readerConfig at once with the cached configuration when present. Otherwise it reads
     * emvCfg and parses the stream; an Ok result is cached before readerConfig runs, and a Bad
     * result posts ConfigurationError without calling it.
     */
    fun <T> configureEmvWithFiles(
        emvCfg: ResourceSource,
        operation: MutableLiveData<Operation<ReaderError, T>>,
        readerConfig: (ReaderConfig) -> Unit
    ) {
        val config = this@SmartPosHardwareReader.readerConfig
        if (config != null) {
            readerConfig(config)
        } else {
            logger.logBlock("Requested: configureEmvWithFiles") {
                withLowerChild { log("emvCfg: ${emvCfg.name}") }
            }
            emvCfg.read { stream ->

                when (val result = configLoader.parse(stream)) {
                    is ConfigurationParser.Result.Ok -> {
                        this@SmartPosHardwareReader.readerConfig = result.value

                        readerConfig(result.value)
                    }
                    is ConfigurationParser.Result.Bad -> {
                        operation.postError(ReaderError(ReaderErrorType.ConfigurationError, "Bad configuration"))
                    }
                }
            }
        }
    }

    /**
     * Clears both tables, then adds readerConfig.aids with addKernelAids and readerConfig.capks
     * with addAids. If either returns false the tables are cleared again, leaving the kernel empty
     * rather than half configured, and ConfigurationError is posted.
     */
    private fun applyReaderConfig(
        service: DeviceServiceClient,
        operation: MutableLiveData<Operation<ReaderError, Unit>>,
        readerConfig: ReaderConfig
    ) {
        service.emv.run {
            resetEmvConfig(this)
            if (!addKernelAids(readerConfig.aids)) {
                resetEmvConfig(this)
                operation.postError(ReaderError(ReaderErrorType.ConfigurationError, "AID Configuration failed"))
            } else if (!addAids(readerConfig.capks)) {
                resetEmvConfig(this)
                operation.postError(ReaderError(ReaderErrorType.ConfigurationError, "CAPK Configuration failed"))
            } else {
                operation.postEmptySuccess()
            }
        }
    }

    private fun resetEmvConfig(emv: EmvService) {
        emv.clearAids()
        emv.clearCapks()
    }

    /**
     * Examples: "826" gives "0826", "4" gives "0004", and a five-character code throws.
     */
    @Throws(IllegalArgumentException::class)
    private fun formatCountryCode(countryCode: String): String {
        if (countryCode.length > 4) {
            throw IllegalArgumentException("Country Code can't have more that 4 digits")
        }
        return countryCode.padStart(4, '0')
    }

    /**
     * Handles magnetic stripe reads. The unencrypted track data from startSwipe is kept until
     * continueSwipe uses its PAN for PIN entry, or until resetSwipe drops it.
     */
    private inner class SwipeSession(logContextFactory: LogContextFactory) {
        private val logger = logContextFactory.createForLevel("SmartPosHR-SWIPE", LogLevel.Info, "--------------------------------------------------")
        private var unencryptedStripe: TerminalInfo? = null

        /**
         * Encrypts the two tracks on the pinpad and wraps the result with the masked PAN, expiry,
         * holder name and service code; no PIN data is set here.
         */
        private fun buildSwipeResult(terminalInfo: TerminalInfo, pinpad: Pinpad): ReadCardResult.SwipeCardRead {
            val encodedTracks = TrackDataEncoder.encodeTracks(terminalInfo.track1, terminalInfo.track2)

            val encryptedCardData = encryptCardData(encodedTracks, pinpad)

            val swipeData = CardData.SwipeCardData(
                terminalInfo.maskedPan,
                terminalInfo.expirationDate,
                terminalInfo.cardHolderName,
                terminalInfo.serviceCode,
                encryptedCardData,
                null,
                false
            )

            return ReadCardResult.SwipeCardRead(
                swipeData,
                clock.now()
            )
        }

        /**
         * Requires a prior startSwipe in this session; otherwise it fails with Other. PIN entry
         * uses deferPIN true and the stripe's PAN; confirmation builds the result anew with the
         * PIN block and KSN as hex (empty for null) and clears the stored stripe.
         */
        fun continueSwipe(
            operation: MutableLiveData<Operation<ReaderError, ReadCardResult.SwipeCardRead>>,
            swipeResult: ReadCardResult.SwipeCardRead
        ) {
            runOnService(operation) { service ->
                val unencryptedStripe = this.unencryptedStripe
                if (unencryptedStripe == null) {
                    operation.postError(ReaderError(ReaderErrorType.Other, "Cannot find Unencrypted Magnetic Data to continue"))
                } else {
                    startEmvWithKeyFor(
                        unencryptedStripe.pan.fromHex(),
                        true,
                        service,
                        ReadMode.Swipe,
                        object : AbstractReadCallback<ReadCardResult.SwipeCardRead>(operation) {
                            override fun onConfirmDukpt(pinBlock: ByteArray?, ksn: ByteArray?) {
                                val pinData = EncryptedCardData(pinBlock?.toHex() ?: "", ksn?.toHex() ?: "")
                                operation.postSuccess(buildSwipeResult(unencryptedStripe, service.pinpad).withPin(pinData))
                                resetSwipe()
                            }

                            override fun onError(errorCode: Int) {
                                resetSwipe()
                                operation.postError(ReaderError(ReaderErrorType.Other, service.pinpad.lastError))
                            }
                        }
                    )
                }
            }
        }

        /**
         * Stops the card wait when a connected service exists, and clears the stored stripe and
         * nfcActive in every case.
         */
        fun stopSwipe() {
            withConnectedService { it.emv.stopCheckCard() }
            resetSwipe()
        }

        private fun resetSwipe() {
            unencryptedStripe = null
            nfcActive = false
        }

        /**
         * Clears earlier stripe data first, stops the card wait, then maps the track bundle. The
         * stripe is stored even when required fields are missing, in which case ReadError is
         * posted.
         */
        fun startSwipe(operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>, trackBundle: Map<String, Any>) {
            logger.logBlock("Requested: Start") {
                withLowerChild { logValue("TrackBundle", trackBundle.keys) }
                withChild {
                    log("Cleaning")
                    log("Stopping CheckCard")
                    log("Aboting EMV")
                }
            }
            resetSwipe()

            runOnService(operation) { service ->
                this@SmartPosHardwareReader.logger.logBlock {
                    log("CallingService: service.emv.stopCheckCard()")
                    log("CallingService: service.emv.abortEMV()")
                }
                service.emv.stopCheckCard()

                val stripe = CardDataMapper.toCardData(trackBundle)
                unencryptedStripe = stripe

                if (stripe.hasRequiredFields()) {
                    val result = buildSwipeResult(stripe, service.pinpad)
                    logger.logBlock {
                        withChild { log("Completing successful") }
                        withLowerChild { logValue("Data", result) }
                    }

                    operation.postSuccess(result)
                } else {
                    logger.logBlock("unencryptedStripe invalid") {
                        log("Completing with failire: ReadError")
                    }
                    operation.postError(ReaderError(ReaderErrorType.ReadError))
                }
            }
        }
    }

    /**
     * Opens DUKPT PIN entry on the pinpad with key, which every caller here fills with PAN bytes;
     * the pinpad answers through callback. isIccType is true only for a chip read. The remaining
     * numeric arguments are fixed and passed as given, together with tlvMapProvider.values.
     */
    private fun startEmvWithKeyFor(key: ByteArray, deferPIN: Boolean, service: DeviceServiceClient, readMode: ReadMode, callback: Pinpad.InputListener) {
        // The key length is passed as a single byte.
        val keyLength = key.size.toByte()
        val isIccType = when (readMode) {
            ReadMode.Swipe,
            ReadMode.Nfc -> false
            ReadMode.Chip -> true
        }
        val emvRequest = Pinpad.DukptRequest(deferPIN, 3, 4, 12, keyLength, key, isIccType, 60000, tlvMapProvider.values, callback)

        service.pinpad.getDukptPinBlock(emvRequest)
    }

    /**
     * Does nothing without a service or a beeper.
     */
    private fun startBeep() {
        this@SmartPosHardwareReader.service?.let {
            it.beeper?.startBeep(10)
        }
    }

    /**
     * Converts the hex input to bytes and lets the pinpad encrypt them into padded, a buffer
     * rounded up to a multiple of 8 bytes. Example: 22 hex characters are 11 bytes, 11 % 8 = 3, so
     * padded holds 11 + 8 - 3 = 16 bytes. The pinpad reports the output length in sn_len[0] and
     * the key serial number in enc_data_sn; the first sn_len[0] bytes of padded and the serial
     * number are returned as hex.
     */
    private fun encryptCardData(unencryptedCardData: String, pinpad: Pinpad): EncryptedCardData {
        val enc_data_sn = ByteArray(10)
        val response = IntArray(1)
        val sn_len = IntArray(1)
        val key = unencryptedCardData.fromHex()
        val dataLength = unencryptedCardData.length / 2

        val padded_len = dataLength % 8
        val padded = ByteArray(if (padded_len == 0) dataLength else dataLength + 8 - padded_len)

        // Any exception from the pinpad becomes -1, so a thrown exception and a nonzero return
        // both end in RuntimeException.
        val result = try {
            pinpad.encrypt(Pinpad.EncryptRequest(3, 1, key, dataLength, padded, sn_len, enc_data_sn, response))
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }

        if (result != 0) {
            throw RuntimeException("CardData encryption failed")
        }

        val expectedNonEmptyDataLength = padded.copyOfRange(0, sn_len[0]).toHex()
        val keySerialNumber = enc_data_sn.toHex()

        return EncryptedCardData(expectedNonEmptyDataLength, keySerialNumber)
    }

    /**
     * Blocking helper for stopWaitingForCard: stops the card wait, then turns every LED off.
     */
    private fun stopWaitingForCardSync(service: DeviceServiceClient) {
        logger.logBlock("Requested: stopWaitingForCardSync")
        service.emv.stopCheckCard()
        service.led.turnOffAll()
    }

    /**
     * Returns true when the card wait may start. Any is always true; Inserted needs a card in the
     * slot and NotInserted needs none. On false the matching error has already been posted to
     * pendingOperation.
     */
    private fun checkInsertionForRequest(
        request: TransactionRequest,
        service: DeviceServiceClient,
        pendingOperation: MutableLiveData<Operation<ReaderError, ReadCardResult>>
    ): Boolean = when (request.cardInsertionStatus) {
        CardInsertionStatus.Any -> true
        CardInsertionStatus.Inserted -> isCardInserted(service)
            .also {
                if (!it) {
                    logger.logBlock("CardInsertionStatus: invalid") {
                        log("Returning error: CardMustBeInserted")
                        withLowerChild { log("Requested Inserted but was not inserted") }
                    }
                    pendingOperation.postError(ReaderError(ReaderErrorType.CardMustBeInserted))
                }
            }
        CardInsertionStatus.NotInserted -> isCardInserted(service)
            .also {
                if (it) {
                    logger.logBlock("CardInsertionStatus: invalid") {
                        log("Returning error: MustRemoveCard")
                        withLowerChild { log("Requested NotInserted but was inserted") }
                    }
                    pendingOperation.postError(ReaderError(ReaderErrorType.MustRemoveCard))
                }
            }.not()
    }

    /**
     * Reads the insert reader's isCardIn once and logs the value before returning it.
     */
    private fun isCardInserted(service: DeviceServiceClient) = service.insertCardReader.isCardIn
        .also { isCardInserted ->
            logger.logBlock("Requested: isCardIn") {
                withLowerChild { log("Returning: $isCardInserted") }
            }
        }
}
