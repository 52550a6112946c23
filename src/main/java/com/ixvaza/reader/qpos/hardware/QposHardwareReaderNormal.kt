/*
 * Drives a QPOS-family card reader through PosDevice, relying on GardazoHardwareReader for the
 * pending-request bookkeeping that links public calls to later device events. Device events arrive
 * on QposCallbackImpl, which routes them to the chip, NFC and swipe handlers or completes and
 * fails the pending DeviceAction and CardOperation entries whose LiveData the public methods
 * returned. State kept across calls includes readerModel (set by the info and reader-info
 * callbacks, cleared on an ordinary disconnect), a queue of per-AID TLV strings sent one per
 * successful EMV update result, and the NFC handler's last transaction request, which
 * startReaderTransaction sets and the ending calls clear. A firmware update is completed only once
 * the reader reconnects, and reconnection is retried under exponential backoff.
 */
package com.ixvaza.reader.qpos.hardware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import battery.BatteryInfo
import app.card.Bin
import payment.card.CardAid
import app.cardkey.EncryptedCardData
import app.descriptor.GardazoHardwareReader
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.reader.error.InvalidInputException as ConfigException
import app.emv.response.ServerTlvResponse
import app.logging.LogContextFactory
import pin.PinDecider
import app.payments.transaction.TransactionRequest
import app.reader.pos.CardReader
import app.reader.pos.PosDevice
import app.reader.pos.Version
import app.reader4.encodeContactlessCvmAmount
import app.reader4.encodeContactlessCvmLimit
import app.reader4.toTlvList
import encryption.PinEncryptionAlgorithm as EncryptionType
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import readmode.ReadMode
import app.time.Clock
import backoff.ExponentialBackoff
import com.gardazo.xpos.QPOSService
import com.ixvaza.reader.model.card.ReadCardResult
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoNfcResult
import gardazo.result.GardazoPinData
import gardazo.result.UpdateResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import operation.Operation
import operation.flatMapSuccess
import operation.untilComplete
import reader.error.ReaderError
import reader.error.ReaderErrorFactory
import reader.error.ReaderErrorType
import java.util.concurrent.TimeoutException

/**
 * Adds model detection, per-AID CVM configuration, PIN entry for NFC and swipe cards, and
 * firmware-update reconnection to the shared Gardazo reader flow.
 */
class QposHardwareReaderNormal(
    private val mQposService: PosDevice,
    private val clock: Clock,
    mCoroutineScope: CoroutineScope,
    logContextFactory: LogContextFactory,
    private val pinDecider: PinDecider,
) : GardazoHardwareReader(logContextFactory, "QPOSLOG - HardwareReaderQPOS", mCoroutineScope, mQposService, clock),
    CardReader {
    /**
     * Stays null until onInfoResult or buildReaderInfo sets it, and onDisconnected clears it;
     * requestPinForCard falls back to getInfo while it is null, and buildReaderInfo expects it to
     * be set.
     */
    private var readerModel: ReaderModel? = null
    private val callbackImpl = QposCallbackImpl()
    override val emvChipHandler = EmvChipHandler()
    override val nfcHandler = NfcHandler()
    override val swipeHandler = SwipeHandler()
    /**
     * Filled by handleReaderConfiguration only for the Cute model; each successful
     * onEmvUpdateResult sends the next entry, and PreparingForProcess completes only once the
     * queue is empty.
     */
    private val emvTlvQueue = mutableListOf<String>()

    /**
     * Reference bootloader version; isCuteVersion treats any bootloader strictly above it as the
     * Cute model.
     */
    object ReaderVersions {
        val VERSION = Version("4.0.0")
    }

    // GARDAZO Callbacks Implementation
    inner class QposCallbackImpl : DeviceListener(), PosDevice.Listener {
        /**
         * Holds the completion or failure that onConnected runs once the reader is back after an
         * update; it stays null until a final update result arrives.
         */
        private var firmwareAction: (() -> Unit)? = null
        private var firmwareUpdated: Boolean = false
        /**
         * Kept so that onConnected can cancel the reconnection loop once the reader is back.
         */
        private var firmwareBackoff: ExponentialBackoff? = null

        // GARDAZO Callbacks:
        override fun buildReaderInfo(
            serial: String?,
            name: String?,
            firmware: String?,
            bootloaderVersion: String?,
            hardwareVersion: String?,
            batteryInfo: BatteryInfo?,
            enablementTokenRequired: Boolean?
        ): ReaderInfo {
            // Can only switch the model to Cute and otherwise keeps the current value: a
            // bootloader of 4.0.1 is above 4.0.0 and gives Cute, while 4.0.0 itself changes
            // nothing.
            if (isCuteVersion(Version(bootloaderVersion))) {
                readerModel = ReaderModel.GardazoQposCute
            }
            return ReaderInfo(
                id = serial,
                serial = serial.orEmpty(),
                firmware = firmware.orEmpty(),
                hardwareVersion = hardwareVersion.orEmpty(),
                model = readerModel!!,
                batteryInfo = batteryInfo,
                isEnablementTokenRequired = enablementTokenRequired
            )
        }

        override fun onPinInput() {
            logger.logMessage("Received: OnRequestingPinAutomatically")
            // A PIN request while the chip flow is running belongs to the chip read; any other PIN
            // request is handed to the NFC flow.
            if (emvChipHandler.isInProcess()) {
                emvChipHandler.handleCardReadMode(ReadMode.Chip)
            } else {
                // Continuing with NFC
                nfcHandler.requestCardReadMode(ReadMode.Nfc)
            }
        }

        override fun onFirmwareUpdateResult(result: UpdateResult) {
            logger.logBlock("Received: onReturnUpdateFirmwareResult") {
                grouped {
                    logMessage("information: $result")
                }
            }
            // The action is only recorded here and runs later, in onConnected after reconnection
            // or right below when no device is known; Updating is an intermediate report and
            // leaves all firmware state untouched.
            when (result) {
                UpdateResult.UpdateSuccess -> {
                    firmwareAction = {
                        pendingRequests.completeAction(DeviceAction.UpdateFirmware)
                    }
                }

                UpdateResult.Updating -> return

                else -> {
                    firmwareAction = {
                        pendingRequests.failAction(
                            DeviceAction.UpdateFirmware,
                            ReaderError(
                                ReaderErrorType.ConfigurationError,
                                "Firmware update failed: $result",
                            )
                        )
                    }
                }
            }
            // The reconnection below needs the last scanned device; without one the recorded
            // result is applied at once and normal disconnect handling follows.
            val scanData = device
            if (scanData == null) {
                // Nothing to reconnect to: finish the firmware operation right away
                firmwareAction?.invoke()
                firmwareAction = null
                onDisconnected()
                return
            }
            // The service is reset, and reconnection runs in a coroutine so this callback returns
            // at once; the firmware action itself is finished from onConnected.
            mQposService.reset()
            mCoroutineScope.launch {
                retryWithInfinityBackoffUntilResult(scanData = scanData)
            }
        }

        /**
         * Reconnection starts at 4000 ms and is capped at 180000 ms; the loop ends when
         * onConnected cancels firmwareBackoff or when start throws TimeoutException.
         */
        private suspend fun retryWithInfinityBackoffUntilResult(
            scanData: ScanData,
            initialDelayMillis: Long = 4000L,
            maxDelayMillis: Long = 180000L
        ) {
            logger.logBlock("Starting Backoff reconnection Strategy") {
                indented {
                    logMessage("StartDelay:    ${initialDelayMillis / 1000} s")
                    logMessage("Min Timeout:   ${maxDelayMillis / 1000} secs")
                }
            }
            val backoff = ExponentialBackoff(initialDelayMillis, maxDelayMillis)
            firmwareBackoff = backoff
            try {
                backoff.start {
                    firmwareUpdated = true
                    connectToDevice(scanData)
                }
            } catch (e: TimeoutException) {

                logger.logMessage("Firmware-Reconnection Timeout reached. Failing with ConnectionError")
                // A reconnection timeout fails the update with ConnectionError, even when the
                // firmware itself reported success.
                pendingRequests.failAction(
                    DeviceAction.UpdateFirmware,
                    error = ReaderError(ReaderErrorType.ConnectionError, "Reconnection after FW update failed")
                )
                resetFirmwareState()
            }
        }

        /**
         * Clears everything tied to one firmware update so that the next update starts fresh; it
         * runs after onConnected finishes the update and after a reconnection timeout.
         */
        private fun resetFirmwareState() {
            firmwareAction = null
            firmwareUpdated = false
            firmwareBackoff = null
        }

        override fun onDisconnected() {
            // During a firmware update a disconnect is expected, so normal teardown is skipped,
            // readerModel and serial are kept, and only the update progress is polled.
            if (pendingRequests.hasAction(DeviceAction.UpdateFirmware)) {
                mCoroutineScope.launch {
                    updateFirmwareState()
                }
                return
            }
            super.onDisconnected()
            // Clearing the model and serial makes the next connection detect the reader type
            // again.
            readerModel = null
            serial = null
        }

        override fun onEmvUpdateResult(success: Boolean) {
            logger.logBlock("Received: onReturnUpdateEmvResult") {
                grouped {
                    logMessage("Success: $success")
                }
            }

            // The first success answers the updateEmvApp call and each later success answers one
            // queued per-AID TLV, so with three queued entries PreparingForProcess completes on
            // the fourth success.
            if (success) {
                if (emvTlvQueue.isEmpty())
                // Reader Configuration Complete
                {
                    logger.logMessage("Prepare for processing succeed")
                    pendingRequests.completeAction(DeviceAction.PreparingForProcess)
                } else {
                    processEmvUpdateQueue()
                }
            } else {
                // Any failure, whether from the bulk update or a queued TLV, fails preparation,
                // and the remaining queued entries are not sent.
                pendingRequests.failAction(
                    DeviceAction.PreparingForProcess,
                    error = ReaderError(
                        ReaderErrorType.ConfigurationError,
                        "Failed to updated ReaderConfiguration"
                    )
                )
            }
        }

        override fun onConnected() {
            if (pendingRequests.hasAction(DeviceAction.UpdateFirmware)) {
                logger.logMessage("Received: onConnected after firmware update. Completing Firmware Operation")
                // invoke returns Unit, so the failure branch runs only when no firmware result was
                // recorded before the reconnection.
                firmwareAction?.invoke() ?: pendingRequests.failAction(
                    DeviceAction.UpdateFirmware,
                    error = ReaderError(
                        ReaderErrorType.ConfigurationError,
                        "Firmware update failed"
                    )
                )
                // Stops further reconnection attempts now that the reader is back.
                firmwareBackoff?.cancel()
                resetFirmwareState()
                return
            }
            super.onConnected()
        }

        override fun onCardRemoved() {
            emvChipHandler.handleCardRemoved()
        }

        override fun toString(): String {
            return QposCallbackImpl::class.simpleName.toString()
        }

        override fun onInfoResult(infoData: GardazoInfoData) {
            // The model is detected before the base class handles the info, so the info result
            // already uses the detected model.
            readerModel = determineReaderType(infoData)
            logger.logBlock("Received: onInfoResult") {
                grouped { logMessage("Model : $readerModel") }
            }

            if (readerModel == null) {
                completeGetInfoWithError("ReaderType is null")
            } else {
                super.onInfoResult(infoData)
            }
        }

        override fun onRequestTime() {
            logger.logMessage("Received: OnRequestTime")
            // The same instant goes to the reader and is stored as the start time, which later
            // becomes the dateTime of an NFC card read.
            val now = clock.now()
            mQposService.sendTime(now.toString("yyyyMMddHHmmss"))
            setStartTime(now)
        }

        override fun onPinResult(data: GardazoPinData) {
            logger.logBlock("Received: OnPinResult") {
                grouped { logValue("Data:", data) }
            }
            // Both handlers receive every PIN result: the swipe handler returns early when it
            // holds no swipe card, and the NFC handler fails RequestPin when it holds no NFC card.
            swipeHandler.handleSwipePinResult(data)
            nfcHandler.handlePinResult(data)
        }

        override fun onNoQposDetectedUnbond() {
            // An unbonded reader cannot be connected automatically, so the pending connection
            // fails with ManualPairingRequired.
            pendingRequests.failAction(
                key = DeviceAction.Connection,
                error = ReaderError(ReaderErrorType.ManualPairingRequired)
            )
        }
    }

    // Handlers:
    inner class NfcHandler : GardazoHardwareReader.NfcHandler() {
        /**
         * Supplies the amount for the PIN decision in handleNfcData; while it is null, every NFC
         * read fails ReadCard.
         */
        private var lastTransaction: TransactionRequest? = null

        override fun handleNfcData(nfcData: GardazoNfcResult) {
            val cardData = super.buildNfcCardData(nfcData)
            // When no card data can be built, this method completes nothing itself.
            if (cardData == null) return

            val pan = cardData.maskedPan
            if (pan == null) {
                logger.indented {
                    logMessage("Completing: RequestPin with Error")
                    grouped { logMessage("Error: NfcError - MaskedPan is null") }
                }
                pendingRequests.failReadCard(
                    key = CardOperation.ReadCard,
                    error = ReaderError(
                        ReaderErrorType.NfcError,
                        "MaskedPan is null"
                    )
                )
                return
            }
            val transaction = lastTransaction

            if (transaction == null) {
                logger.indented {
                    logMessage("Completing: RequestPin with Error")
                    grouped { logMessage("Error: NfcError - ReaderTransactionRequest is null") }
                }
                pendingRequests.failReadCard(
                    key = CardOperation.ReadCard,
                    error = ReaderError(
                        ReaderErrorType.NfcError,
                        "ReaderTransactionRequest is null"
                    )
                )
                return
            }

            // The BIN is cut from the masked PAN, so a PAN starting with 12345678 gives
            // Bin("12345678").
            val bin = extractModelPrefix(pan)
            val shouldRequestPin = pinDecider.decide(
                bin,
                transaction.amount,
                ReadMode.Nfc
            )

            // When a PIN is needed, the caller receives a DeferredResult wrapping the RequestPin
            // operation, and the card is stored so that handlePinResult can attach the PIN block
            // to it.
            if (shouldRequestPin) {

                val pendingRequestPin = pendingRequests.getOrCreateReadCard(CardOperation.RequestPin)

                // NFC state is cleared before the new card is stored, so the stored card is not
                // wiped by the reset.
                clearNfcState()
                emitNfcResult(ReadCardResult.Emv.DeferredResult(ReadMode.Nfc) {
                    pendingRequestPin
                })

                setNfcResult(
                    ReadCardResult.Emv.NfcResult.NfcCardRead(
                        card = cardData,
                        dateTime = getStartTime()
                    )
                )

                // The reader answers through onPinResult, which passes the result on to
                // handlePinResult.
                mQposService.getPin(pan, 30)
            } else {
                // No pin required, proceed with normal flow
                super.handleNfcData(nfcData)
            }
        }

        fun setLastRequest(readerTransactionRequest: TransactionRequest?) {
            this.lastTransaction = readerTransactionRequest
        }


        fun handlePinResult(data: GardazoPinData) {
            logger.logBlock("NfcHandler: Received OnPinResult") {
                grouped {
                    logValue("Data:", data)
                }
            }
            val lastCard = getNfcResult()
            if (lastCard != null) {
                val pinBlock = data.pinBlock
                if (pinBlock == null) {
                    logger.indented {
                        logMessage("Completing: RequestPin with Error")
                        grouped { logMessage("Error: NfcError - Null PinBlock") }
                    }
                    pendingRequests.failReadCard(
                        key = CardOperation.RequestPin,
                        error = ReaderError(ReaderErrorType.NfcError, "Pin Block is null or invalid")
                    )
                } else {
                    // A KSN is included when the reader sent one; otherwise the encrypted data
                    // holds only the PIN block.
                    val encryptedCardData = data.pinBlockKsn?.let { EncryptedCardData(pinBlock, it) }
                        ?: EncryptedCardData(pinBlock)

                    val updatedCard = lastCard.withPin(encryptedCardData)

                    logger.indented {
                        logMessage("Completing: RequestPin with Success")
                        grouped { logValue("Result:", updatedCard) }
                    }
                    pendingRequests.completeReadCard(
                        CardOperation.RequestPin,
                        updatedCard
                    )
                    // Clearing after completion keeps a later PIN result from being attached to
                    // the same card again.
                    clearNfcState()
                }
            } else {
                // Reached when no NFC card is stored, for example after a swipe PIN or after the
                // state has been cleared.
                pendingRequests.failReadCard(
                    CardOperation.RequestPin,
                    ReaderError(
                        ReaderErrorType.NfcError,
                        "mLastReadCard is Null"
                    )
                )
            }
        }
    }

    inner class SwipeHandler : GardazoHardwareReader.SwipeHandler() {
        fun handleSwipePinResult(data: GardazoPinData) {
            logger.logBlock("SwipeHandler: Received OnPinResult") {
                grouped { logValue("Data:", data) }
            }
            val lastSwipeCard = getSwipeResult()
            // No stored swipe card means this PIN result is not for the swipe flow, so nothing is
            // completed here.
            if (lastSwipeCard == null) return

            if (data.pinBlock == null) {
                logger.indented {
                    logMessage("Completing: RequestPin with Error")
                    grouped { logMessage("Error: SwipeError - Null PinBlock") }
                }
                pendingRequests.failReadCard(
                    key = CardOperation.RequestPin,
                    error = ReaderError(ReaderErrorType.SwipeError, "Pin Block is null or invalid")
                )
                return
            }

            // The null check above makes both non-null assertions hold; a KSN is added only when
            // one is present.
            val encryptData = data.pinBlockKsn?.let { EncryptedCardData(data.pinBlock!!, it) } ?: EncryptedCardData(data.pinBlock!!)

            val swipeCardRead = lastSwipeCard.withPin(
                encryptData
            )
            logger.indented {
                logMessage("Completing: RequestPin with Success")
                grouped { logValue("Result:", swipeCardRead) }
            }
            pendingRequests.completeReadCard(CardOperation.RequestPin, swipeCardRead)
            // Clearing after completion keeps a later PIN result from attaching to the same swiped
            // card.
            clearSwipeState()
        }

        fun handleSwipePinRequest(swipeResult: ReadCardResult.SwipeCardRead) {
            logger.logBlock("SwipeHandler: Requested SwipePin") {
                grouped { logValue("SwipeResult:", swipeResult) }
            }
            // A PIN is requested only for the swipe result stored last; any other value, including
            // one when nothing is stored, fails RequestPin.
            if (swipeResult != getSwipeResult()) {
                logger.indented {
                    logMessage("Completing: RequestPin with Error")
                    grouped { logMessage("Error: SwipeError - No prvious data") }
                }
                pendingRequests.failReadCard(
                    key = CardOperation.RequestPin,
                    error = ReaderError(
                        ReaderErrorType.SwipeError,
                        "No Previous SwipeCard to request pin from"
                    )
                )
                return
            }
            val pan = swipeResult.card.maskedPan
            if (pan == null) {
                logger.indented {
                    logMessage("Completing: RequestPin with Error")
                    grouped { logMessage("Error: SwipeError - MaskedPan is null") }
                }
                pendingRequests.failReadCard(
                    key = CardOperation.RequestPin,
                    error = ReaderError(ReaderErrorType.SwipeError, "MaskedPan is null")
                )
                return
            }
            // The PIN block returns through onPinResult and is handled by handleSwipePinResult.
            mQposService.getPin(pan, 30)
        }
    }

    // Implementations interface Implementation:

    /** Updates the Gardazo Hardware using TLV
     *
     * For the Cute model, [TerminalConfig.ConfigItem.ContactlessCvmLimit] is removed from the TLV list and sent
     * once per AID instead: Mastercard AIDs get the contactless CVM limit, all other AIDs get the contactless CVM amount.
     */
    override suspend fun doPrepare(config: TerminalConfig): Unit = runIfConnected {
        try {
            // With no items preparation completes at once; otherwise completion waits for
            // onEmvUpdateResult, since the update is only issued here.
            if (config.items.isNotEmpty()) {
                handleReaderConfiguration(config)
            } else {
                logger.logMessage("Prepare for processing succeed")
                pendingRequests.completeAction(DeviceAction.PreparingForProcess)
            }
            // Select the PIN encryption mode of the reader
            when (config.pinAlgorithm) {
                EncryptionType.DUKPT -> mQposService.setFormatId("0000")
                EncryptionType.TRIPLE_DES -> mQposService.setFormatId("0020")
                null -> {}
            }

        } catch (ex: ConfigException) {
            // Configuration errors raised while handling the items fail preparation with
            // ConfigurationInvalid instead of propagating.
            logger.logMessage("Prepare for processing failed with exception: ${ex.message}")
            pendingRequests.failAction(
                key = DeviceAction.PreparingForProcess,
                error = ReaderError(
                    ReaderErrorType.ConfigurationInvalid,
                    message = ex.message
                )
            )
        }
    }

    private fun handleReaderConfiguration(config: TerminalConfig) {
        // The items are copied, so removing the CVM limit below does not change the caller's
        // config.
        val configMap = config.items.toMutableMap()

        // The queue is filled before updateEmvApp is issued, so the first success result can
        // already start sending per-AID entries.
        if (readerModel == ReaderModel.GardazoQposCute &&
            configMap.containsKey(TerminalConfig.ConfigItem.ContactlessCvmLimit)
        ) {
            emvTlvQueue.addAll(
                buildCvmLimitTlvs(
                    configMap.encodeContactlessCvmLimit(),
                    configMap.encodeContactlessCvmAmount()
                )
            )
            configMap.remove(TerminalConfig.ConfigItem.ContactlessCvmLimit)
        }

        // Everything left in the map goes out as one TLV list, and its result arrives in
        // onEmvUpdateResult.
        mQposService.updateEmvApp(
            operationType = QPOSService.EMVDataOperation.update,
            appTag = configMap.toTlvList()
        )
    }


    override fun updateEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>> {
        logger.logBlock("Requested: updateEnablementToken") {
            // The token is masked in the log, and the call always returns an error LiveData.
            logValue("Token", "****")
        }
        return MutableLiveData(
            Operation.Error(
            ReaderError(
                ReaderErrorType.Other,
                "Operation not supported by this reader"
            )))
    }

    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Clearing the last request makes later NFC reads fail until a new transaction is started.
        nfcHandler.setLastRequest(null)
        return MutableLiveData(
            Operation.Error(
            ReaderError(
                ReaderErrorType.Other,
                "Operation not supported by this reader"
            )))
    }

    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> {
        // The transaction is cleared before continuing, so a later NFC read cannot reuse its
        // amount for a PIN decision.
        nfcHandler.setLastRequest(null)
        return super.continueNfcProcessWithOnlineResult(data)
    }

    override fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> {
        logger.logBlock("Requested: Request swipe pin") {
            grouped { logValue("SwipeResult:",swipeResult) }
        }
        return requestPinForCard(swipeResult)
    }

    override fun terminate(): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Returns an already failed Terminated result and issues no device call.
        nfcHandler.setLastRequest(null)
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Terminated)))
    }

    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        nfcHandler.setLastRequest(null)
        return super.stopWaitingForCard()
    }

    override fun startReaderTransaction(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Stored so that handleNfcData can pass the amount to the PIN decider.
        nfcHandler.setLastRequest(request)
        return super.startReaderTransaction(request)
    }

    override fun initializeSdk() {
        // Registers the callback object; device events reach this class only after this call.
        mQposService.init(callbackImpl)
    }

    // PRIVATE METHODS:
    private fun requestPinForCard(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> {
        // With a known model the PIN request starts at once; otherwise getInfo runs first and its
        // model selects the path.
        readerModel?.let {
            return doRequestSwipePin(swipeResult, it)
        } ?: return requestPinFallback(swipeResult)
    }

    private fun requestPinFallback(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> =
        getInfo().flatMapSuccess { info ->
            doRequestSwipePin(swipeResult, info.model)
        }.untilComplete()


    private fun doRequestSwipePin(
        swipeResult: ReadCardResult.SwipeCardRead,
        model: ReaderModel
    ): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Swipe PIN is supported only on Mini and Cute; every other model, including Bt, fails
        // with PinNotSupported.
        return when (model) {
            ReaderModel.GardazoQposMini,
            ReaderModel.GardazoQposCute ->
                pendingRequests.getOrCreateReadCard(CardOperation.RequestPin).also {
                    mCoroutineScope.launch {
                        runIfConnected {
                            swipeHandler.handleSwipePinRequest(swipeResult)
                        }
                    }
                }

            else ->
                ReaderErrorFactory.failure(
                    errorType = ReaderErrorType.PinNotSupported,
                    message = "Not Supported"
                )
        }
    }

    private fun determineReaderType(info: GardazoInfoData): ReaderModel {
        if (isCuteVersion(Version(info.bootloaderVersion))) {
            return ReaderModel.GardazoQposCute
        }

        // Non-Cute readers are told apart by serial: "27A1234" gives Mini, and a missing serial,
        // one of three or fewer characters, or any other prefix gives Bt.
        return if ((serial ?: "").length > 3 && (serial ?: "").substring(0, 3)
                .startsWith("27")
        ) {
            ReaderModel.GardazoQposMini
        } else {
            ReaderModel.GardazoQposBt
        }
    }

    // Versions above the reference bootloader version belong to the Cute model
    private fun isCuteVersion(version: Version): Boolean {
        return version > ReaderVersions.VERSION
    }

    /**
     * Each CardAid value gets one entry, its TLV followed by the encoded value, in the enum's
     * declaration order; names beginning with MASTERCARD get the limit TLV and all others the
     * amount TLV.
     */
    private fun buildCvmLimitTlvs(limitTlv: String, amountTlv: String): List<String> {
        val result = mutableListOf<String>()

        CardAid.values().forEach { aid ->
            if (aid.name.startsWith("MASTERCARD")) {
                result += aid.tlv + limitTlv
            } else {
                result += aid.tlv + amountTlv
            }
        }

        return result
    }

    /**
     * Removing the head sends the entries one at a time in queue order, since the next one is sent
     * only after onEmvUpdateResult reports success; an empty queue sends nothing.
     */
    private fun processEmvUpdateQueue() {
        if (emvTlvQueue.isNotEmpty()) {
            val tlv = emvTlvQueue.removeAt(0)
            logger.logMessage("")
            logger.logBlock("Reader configuration: Running updateEmvAPPByTlv") {
                grouped { logMessage("TLV : $tlv") }
            }

            mQposService.updateEmvAppByTlv(
                operationType = QPOSService.EMVDataOperation.update,
                appTlv = tlv
            )
        }
    }

    private fun extractModelPrefix(
        model: String
    ): Bin {
        // Keeps the leading digits of the masked PAN, at most the 8 a BIN holds, so
        // "123456******7890" gives Bin("123456").
        val pref = model.takeWhile { it.isDigit() }.take(8)
        return Bin(pref)
    }

    // Polls the firmware update progress every 5 seconds until it reaches 100
    private suspend fun updateFirmwareState() {
        // Runs from onDisconnected during an update, and the 5000 ms wait follows every reading,
        // including the one that reaches 100.
        var progress: Int
        do {
            progress = mQposService.getUpdateProgress()
            logger.log("Update Firmware Progress: $progress")
            delay(5000)
        } while (progress < 100)
    }
}
