/*
 * Bridges a card-reader hardware service to the PosDevice interface in both directions. App
 * requests such as setAmount, waitForCard, startEmv, selectEmvApp and sendOnlineResult are logged
 * and then passed to mposService. The device's answers arrive on TradeCallback, which decodes
 * hashtables and TLV strings into result objects and forwards them to the one attached listener.
 * That listener is the state both directions share: setListener fills it and registers
 * TradeCallback through initListener, finish clears it, and every callback reads it at the moment
 * an event arrives. Events that come in while no listener is attached are therefore dropped.
 */
package mpos.adapter

import android.os.Handler
import app.cardkey.EncryptedCardData
import app.descriptor.DeviceSdk
import app.error2.AlreadyConnectedException
import app.error2.DataException
import app.logging.BufferedLogContext
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.pin.PinData
import codec.hex.hexToString
import com.albelor.xpos.MPOSService
import gardazo.result.GardazoEmvResultData
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoNfcResult
import gardazo.result.GardazoPinData
import gardazo.result.GardazoSwipeResult
import gardazo.result.EmvStateHolder
import gardazo.result.EmvUpdateStatus
import gardazo.result.PinStatus
import gardazo.result.PosResponse
import gardazo.result.TradeMode
import gardazo.result.TransactionData
import emv.tlv.TlvCodec
import emv.tlv.TlvElement
import money.Currency
import money.Money
import money.MoneyConverter
import pos.device.LoggingPosServiceListener
import pos.device.PosDevice
import pos.device.PosErrorMapper
import java.util.Hashtable

/**
 * Adapts the AlbeLor hardware service to PosDevice. Outgoing requests are logged and then
 * forwarded to mposService. Device events come back through TradeCallback and are translated into
 * PosDeviceListener calls. At most one listener is attached at a time.
 */
class MposAdapter(
    private val mposService: AlbeLorHardware,
    logContextFactory: LogContextFactory,
    private val moneyConverter: MoneyConverter,
    private val handler: Handler,
) : PosDevice {
    /**
     * Shared by the adapter and TradeCallback, so requests and the events they trigger are written
     * to one buffered log under the same heading. The last argument is the separator line passed
     * to the factory.
     */
    private val logContext = logContextFactory.createForLevel(
        "ALBELOR - ADAPTER",
        LogLevel.Info,
        "--------------------------------------------------",
    )
    /**
     * Built once per adapter and handed to mposService in setListener. It must stay declared after
     * logContext, because property initializers run in order and it reads logContext while being
     * constructed. Passing this here is fine only because the callback reads adapter.listener
     * later, when events arrive, and never during construction.
     */
    private val callback = TradeCallback(
        adapter = this,
        logContext = logContext,
    )
    /**
     * At most one listener at a time: setListener throws if this is already set, and finish resets
     * it to null so a new one can be attached.
     */
    private var listener: PosDevice.PosDeviceListener? = null
    /**
     * Set by getPosId and cleared by the next onMposInfoResult. While it is true, the next info
     * result is reported as an ID result instead of as device info.
     */
    private var idRequested = false

    /**
     * Receives every device event, logs it, turns the raw hashtables, TLV strings and enum
     * outcomes into app-level types, and forwards them to the adapter's current listener. The
     * LoggingPosServiceListener base is given the same log context that the adapter uses.
     */
    class TradeCallback(
        private val adapter: MposAdapter,
        logContext: BufferedLogContext,
    ) : LoggingPosServiceListener(logContext) {
        /**
         * Read fresh on each access, so an event delivered after finish sees null and the safe
         * calls below drop it silently. Declaring it as DeviceSdk.DeviceCallback means the
         * PosDeviceListener stored in the adapter must be a subtype of that interface.
         */
        private val deviceCallback: DeviceSdk.DeviceCallback?
            get() = adapter.listener

        /**
         * Decodes a hex-encoded field with hexToString. A null input gives null, and a
         * NumberFormatException gives null rather than failing the whole event. Other exception
         * types are not caught here and propagate to the caller.
         */
        private fun normalizeHex(value: String?): String? {
            if (value == null) return null
            return try {
                value.hexToString()
            } catch (_: NumberFormatException) {
                null
            }
        }

        /**
         * Shared by the work-key and firmware-update callbacks so both report the same status for
         * the same device outcome. A null result from the device is treated the same as
         * UPDATE_FAIL.
         */
        private fun toUpdateStatus(result: MPOSService.UpdateInformationResult?): EmvStateHolder = when (result) {
            MPOSService.UpdateInformationResult.UPDATE_SUCCESS -> EmvStateHolder.UpdateSuccess
            MPOSService.UpdateInformationResult.UPDATE_FAIL -> EmvStateHolder.UpdateFail
            MPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> EmvStateHolder.UpdatePacketVerifyError
            MPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> EmvStateHolder.UpdatePacketLenError
            MPOSService.UpdateInformationResult.UPDATE_LOWPOWER -> EmvStateHolder.UpdateLowPower
            MPOSService.UpdateInformationResult.UPDATING -> EmvStateHolder.Updating
            MPOSService.UpdateInformationResult.USB_RECONNECTING -> EmvStateHolder.UsbReconnecting
            null -> EmvStateHolder.UpdateFail
        }

        /**
         * Builds a GardazoNfcResult for both NFC poll outcomes. It joins the poll hashtable's
         * iccData with a fresh TLV read from the device, then picks known tags out of the combined
         * list.
         */
        private fun handleNfcTradeResult(hashtable: Hashtable<String, String>?) {
            adapter.logContext.logBlock("Received: processNfcTradeResult") {
                logNfcDecode(hashtable)
            }

            // Called synchronously inside the callback, so the device is queried again before the
            // result is delivered. The returned table supplies both the extra TLV text and a ksn.
            val tlvs = adapter.mposService.getTlvData(
                0,
                "505F20849F339F349F359F6E9F1E9F66C1C79F6C"
            )

            var pan: String? = null
            var cardholderName: String? = null
            var expiryDate: String? = null
            var pinBlock: String? = null
            var tlvPacketData: String? = null
            var aid: String? = null
            var serviceCode: String? = null
            var applicationLabel: String? = null
            var dedicatedFileName: String? = null
            var track: String? = null
            var pinKsn: String? = null
            var preferredName: String? = null
            var tlvPacketList: List<TlvElement>? = null
            var cvmResult: String? = null

            // Only the iccData entry of the poll table is used. A missing table or a missing entry
            // both yield null here.
            val encryptedTlvData = hashtable?.get("iccData")
            val decodedTlvData = tlvs.get("tlvDataList")
            // Kept as the default ksn. A C0 tag in the decoded list replaces it, so the TLV value
            // takes precedence over the table entry.
            var ksn: String? = tlvs.get("ksn")

            // Both halves are required. If either is missing, no decoding happens and the listener
            // still receives a result in which every field and tlvPacketList are null.
            if (encryptedTlvData != null && decodedTlvData != null) {
                // The poll data comes first and the device read is appended after it. Because
                // later matches overwrite earlier ones in the loop, a tag present in both halves
                // takes its value from the device read.
                tlvPacketData = encryptedTlvData + decodedTlvData

                tlvPacketList = TlvCodec.decode(tlvPacketData)

                for (element in tlvPacketList) {
                    // Tags are upper-cased before matching, so a decoder returning 5f20 still hits
                    // the 5F20 branch. Tags not listed are ignored but stay in tlvPacketList.
                    val tlvTag = element.tag.uppercase()

                    when (tlvTag) {
                        "4F" -> aid = normalizeHex(element.value)
                        "C0" -> ksn = element.value
                        "50" -> applicationLabel = normalizeHex(element.value)
                        "C4" -> pan = normalizeHex(element.value)
                        "5F20" -> cardholderName = normalizeHex(element.value)
                        "5F24" -> expiryDate = element.value
                        "84" -> dedicatedFileName = normalizeHex(element.value)
                        "C7" -> pinBlock = element.value
                        "C2" -> track = element.value
                        "C1" -> pinKsn = element.value
                        "9F34" -> cvmResult = element.value
                        "5F30" -> serviceCode = element.value
                        "9F12" -> preferredName = normalizeHex(element.value)
                    }
                }
            }

            // The tag values are placed into GardazoNfcResult by position as written here. Keep
            // this mapping in step with whatever reads the result.
            val result =
                GardazoNfcResult(
                    pan,
                    cardholderName,
                    serviceCode,
                        GardazoPinData(
                            pinBlock,
                            pinKsn,
                        ),
                    expiryDate,
                    track,
                    ksn,
                    applicationLabel,
                    preferredName,
                    aid,
                    dedicatedFileName,
                    tlvPacketList,
                    cvmResult,
                )
            // Logged indented under the Received block written at the start of this method, so the
            // decoded result appears as part of the same entry.
            adapter.logContext.indented { logDecodeNfc(result) }
            // Only the NFC path sends onNfcResult. Chip cards are delivered through onEmvResult
            // and swipes through onSwipeResult.
            deviceCallback?.onNfcResult(result)
        }

        /**
         * Turns a swipe poll table into a GardazoSwipeResult. Readable fields go through
         * normalizeHex, while the PIN and track values and their KSNs are passed on exactly as the
         * device gave them.
         */
        private fun handleMagstripeResult(hashtable: Hashtable<String, String>?) {
            // Each lookup is null-safe, so a null table produces a result with every field null
            // instead of throwing.
            val pan = normalizeHex(hashtable?.get("maskedPan"))
            val cdholderName = normalizeHex(hashtable?.get("cardHolder"))
            val serviceCode = normalizeHex(hashtable?.get("serviceCode"))
            val pinBlock = hashtable?.get("pinBlock")
            val pinKsn = hashtable?.get("pinKsn")
            val cardExpiryDate = normalizeHex(hashtable?.get("cardExpiryDate"))
            val encryptedTrack1 = hashtable?.get("track1")
            val encryptedTrack2 = hashtable?.get("track2")
            val trackKsn = hashtable?.get("trackKsn")

            // Arguments are positional: trackKsn comes before the two encrypted tracks here. Any
            // reordering must match the constructor's parameter order.
            val result = GardazoSwipeResult(
                pan,
                cdholderName,
                serviceCode,
                GardazoPinData(
                    pinBlock,
                    pinKsn,
                ),
                cardExpiryDate,
                trackKsn,
                encryptedTrack1,
                encryptedTrack2,
            )

            // Nothing is logged before this point for swipes beyond the onDoTradeResult block
            // already written by onDoPollCardResult.
            adapter.logContext.indented {
                logDecodeSwipe(result)
            }

            deviceCallback?.onSwipeResult(result)
        }

        /**
         * Entry point for every card-poll outcome. ICC only signals that a chip card was seen; its
         * data arrives later through onRequestGarviTra. Both NFC outcomes are decoded the
         * same way.
         */
        override fun onDoPollCardResult(
            doPollCardResult: MPOSService.DoPollCardResult,
            hashtable: Hashtable<String, String>?,
        ) {
            // Every poll outcome is logged with its raw table before any branch runs, including
            // error outcomes that carry no card data.
            adapter.logContext.logBlock("Received: onDoTradeResult") {
                logPollCardResult(
                    doPollCardResult,
                    hashtable,
                )
            }

            when (doPollCardResult) {
                // No card data is read here. The listener is expected to follow up, and startEmv
                // later leads to onRequestGarviTra with the chip data.
                MPOSService.DoPollCardResult.ICC -> deviceCallback?.onChipInserted()
                MPOSService.DoPollCardResult.MCR -> handleMagstripeResult(hashtable)
                // Offline and online NFC share one decoder. Which of the two occurred is visible
                // only in the log, not in the result sent to the listener.
                MPOSService.DoPollCardResult.NFC_OFFLINE,
                MPOSService.DoPollCardResult.NFC_ONLINE,
                -> handleNfcTradeResult(hashtable)

                // The remaining outcomes become onReadCardError. Several device outcomes fold into
                // one status: PLEASE_SEE_PHONE and PLEASE_TRY_AGAIN both give TryAgain, and
                // NO_UPDATE_WORK_KEY, TRY_ANOTHER_CARD and TRY_ANOTHER_INTERFACE all give Other.
                MPOSService.DoPollCardResult.BAD_SWIPE -> deviceCallback?.onReadCardError(PinStatus.BadSwipe)
                MPOSService.DoPollCardResult.NFC_DECLINED -> deviceCallback?.onReadCardError(PinStatus.NfcDeclined)
                MPOSService.DoPollCardResult.NO_RESPONSE -> deviceCallback?.onReadCardError(PinStatus.NoResponse)
                MPOSService.DoPollCardResult.NOT_ICC -> deviceCallback?.onReadCardError(PinStatus.NotIcc)
                MPOSService.DoPollCardResult.NO_UPDATE_WORK_KEY -> deviceCallback?.onReadCardError(PinStatus.Other)
                MPOSService.DoPollCardResult.NONE -> deviceCallback?.onReadCardError(PinStatus.None)
                MPOSService.DoPollCardResult.PLEASE_SEE_PHONE -> deviceCallback?.onReadCardError(PinStatus.TryAgain)
                MPOSService.DoPollCardResult.PLEASE_TRY_AGAIN -> deviceCallback?.onReadCardError(PinStatus.TryAgain)
                MPOSService.DoPollCardResult.TERMINATED -> deviceCallback?.onReadCardError(PinStatus.Terminated)
                MPOSService.DoPollCardResult.TRY_ANOTHER_CARD -> deviceCallback?.onReadCardError(PinStatus.Other)
                MPOSService.DoPollCardResult.TRY_ANOTHER_INTERFACE -> deviceCallback?.onReadCardError(PinStatus.Other)
            }
        }

        override fun onError(error: MPOSService.Error) {
            adapter.logContext.logBlock("Received: onError") { logError(error) }
            // The mapper receives both the enum and its toString text, so a change to either can
            // change the mapped error.
            deviceCallback?.onError(PosErrorMapper.mapError(error, error.toString()))
        }

        /**
         * Serves two requests with one device call. getPosId and getPosInfo both call
         * mposService.getPosInfo, and the idRequested flag decides which listener method this
         * answer goes to.
         */
        override fun onMposInfoResult(hashtable: Hashtable<String, String>) {
            // Asked for the ID: the info's device ID answers; onIdResult's listener asks for the info next.
            if (adapter.idRequested) {
                // Cleared before the listener runs, so if onIdResult immediately calls getPosInfo,
                // the next info result takes the normal path below. The ID branch writes no log
                // block and passes null when deviceID is absent.
                adapter.idRequested = false
                deviceCallback?.onIdResult(hashtable["deviceID"])
                return
            }
            // Hardware and firmware versions are hex-decoded. The raw firmware text is also kept,
            // so the log shows both forms.
            val hardwareVersion = normalizeHex(hashtable["hardwareVersion"])
            val firmware = hashtable["firmwareVersion"]
            // Case-insensitive comparison with true: TRUE counts as charging, while an absent
            // entry or any other text counts as not charging.
            val isCharging = hashtable["isCharging"]?.lowercase() == "true"
            val batteryPercentage = hashtable["batteryPercentage"]
            // Three states, unlike isCharging: true, false for any other present text, and null
            // when the device sent no entry.
            val isEnablementTokenRequired = hashtable["isEnablementTokenRequired"]?.lowercase()?.let { it == "true" }
            val firmwareResult = normalizeHex(firmware)
            adapter.logContext.logBlock("Received: onMposInfoResult") {
                logMposInfo(
                    hashtable = hashtable,
                    firmwareHex = firmware,
                    firmware = firmwareResult,
                    hardwareVersion = hardwareVersion,
                    charging = isCharging,
                    batteryLevel = batteryPercentage,
                    tokenRequired = isEnablementTokenRequired,
                )
            }
            // The battery value is hex-decoded, then every non-digit character is removed before
            // parsing. For example, a decoded text of 85% becomes 85. If nothing is left after
            // filtering, toInt throws and the catch turns that into null, as it does for a missing
            // entry.
            val batteryLevelResult = batteryPercentage?.let { hexValue ->
                try {
                    hexValue.hexToString()
                        ?.filter { it.isDigit() }
                        ?.toInt()
                } catch (_: Exception) {
                    null
                }
            }
            // The third positional argument is always null because this table provides nothing for
            // it. The battery level is the parsed Int, not the raw text that was logged.
            val result = GardazoInfoData(
                firmwareResult,
                hardwareVersion,
                null,
                isCharging,
                batteryLevelResult,
                isEnablementTokenRequired,
            )
            deviceCallback?.onInfoResult(result)
        }

        /**
         * Connection-state events carry no data and are forwarded directly. The four handlers that
         * follow differ only in the listener method they call.
         */
        override fun onRequestMposConnected() {
            adapter.logContext.logMessage("Received: onRequestMposConnected")
            deviceCallback?.onConnected()
        }

        override fun onRequestMposDisconnected() {
            adapter.logContext.logMessage("Received: onRequestMposDisconnected")
            deviceCallback?.onDisconnected()
        }

        override fun onRequestNoMposDetected() {
            adapter.logContext.logMessage("Received: onRequestNoMposDetected")
            deviceCallback?.onNoQposDetected()
        }

        override fun onRequestNoMposDetectedUnbond() {
            adapter.logContext.logMessage("Received: onRequestNoMposDetectedUnbond")
            deviceCallback?.onNoQposDetectedUnbond()
        }

        /**
         * Delivers chip card data after EMV processing has started. The device's TLV string is
         * joined with an extra synchronous TLV read, and known tags are picked out in the same way
         * as on the NFC path.
         */
        override fun onRequestGarviTra(tlvString: String) {
            adapter.logContext.logBlock("Received: onRequestGarviTra") {
                logOnlineRequest(tlvString)
            }

            var cardHolderName: String? = null
            var appLabel: String? = null
            var serviceCode: String? = null
            var track: String? = null
            var pinKsn: String? = null
            var aid: String? = null
            var pinBlock: String? = null
            var tlvPacketData: String? = null
            var ksn: String? = null
            var tsi: String? = null
            var maskedPan: String? = null
            var expiryDate: String? = null
            var preferredName: String? = null
            var cvmResult: String? = null

            // A missing tlvDataList adds nothing: the device string is decoded alone.
            val tlvs = adapter.mposService.getTlvData(0, "505F209F265F309B9F339F349F35")
            // Here the extra read's ksn table entry is not used. The ksn comes only from a C0 tag,
            // so it stays null if no C0 tag is present.
            tlvPacketData = tlvs.get("tlvDataList")
            // The device string comes first, so for duplicated tags the appended device read wins,
            // because the loop keeps the last match.
            val newPacketData = tlvString + tlvPacketData.orEmpty()
            val tlvList = TlvCodec.decode(newPacketData)

            // Tags are upper-cased before matching. Unlike the NFC path, the 4F value is stored
            // here without going through normalizeHex.
            for (element in tlvList) {
                val tag = element.tag.uppercase()
                when (tag) {
                    "9B" -> tsi = element.value
                    "5F20" -> cardHolderName = normalizeHex(element.value)
                    "C0" -> ksn = element.value
                    "C1" -> pinKsn = element.value
                    "50" -> appLabel = normalizeHex(element.value)
                    "5F24" -> expiryDate = element.value
                    "C4" -> maskedPan = normalizeHex(element.value)
                    "5F30" -> serviceCode = element.value
                    "9F12" -> preferredName = normalizeHex(element.value)
                    "C7" -> pinBlock = element.value
                    "4F" -> aid = element.value
                    "C2" -> track = element.value
                    "9F34" -> cvmResult = element.value
                }
            }
            // PIN data is attached only when the C7 value is present. Otherwise pinData is
            // null, even if C1 was found.
            val pinData = if (pinBlock != null) GardazoPinData(pinBlock, pinKsn) else null
            // Fields are filled by position from the tags above. The whole decoded list is also
            // passed along as tlvList.
            val result = GardazoEmvResultData(
                maskedPan,
                cardHolderName,
                serviceCode,
                pinData,
                expiryDate,
                ksn,
                aid,
                track,
                appLabel,
                preferredName,
                tlvList,
                tsi,
                cvmResult,
            )
            adapter.logContext.indented { logDecodeEmvChip(result) }
            deviceCallback?.onEmvResult(result)
        }

        /**
         * Entries are hex-decoded for display. The listener answers by passing a position back to
         * selectEmvApp.
         */
        override fun onRequestSelectEmvApp(appsAsciiHex: ArrayList<String>) {
            adapter.logContext.logBlock("Received: onRequestSelectEmvApp") {
                logSelectEmvAppList(appsAsciiHex)
            }

            // An entry that fails to decode is handed on as it came, so each position still matches
            // the device index that selectEmvApp expects.
            deviceCallback?.onMustSelectEmvApp(
                appsAsciiHex
                    .map { normalizeHex(it) ?: it }
                    .let { ArrayList(it) },
            )
        }

        /**
         * Forwarded without arguments. The listener answers by calling execute with the PIN, which
         * sends it to the device.
         */
        override fun onRequestSetPin() {
            adapter.logContext.logMessage("Received: onRequestSetPin")
            adapter.listener?.onRequestSetPin()
        }

        /**
         * Maps the device's final EMV outcome to a PosResponse. Only APPROVED reads TLV data to
         * send along, and only DECLINED uses the separate declined callback with encrypted card
         * data.
         */
        override fun onRequestTransactionResult(transactionResult: MPOSService.TransactionResult) {
            adapter.logContext.logBlock("Received: onRequestTransactionResult") {
                logTransactionResult(transactionResult)
            }

            var encryptedCardNumber: String? = null
            var ksn: String? = null

            when (transactionResult) {
                // After approval, a TLV read is attempted and passed along. Any exception during
                // the read, decode or log is printed and swallowed, so the listener still gets
                // Approved, with a null list if the decode did not finish.
                MPOSService.TransactionResult.APPROVED -> {
                    var tlvList: List<TlvElement>? = null

                    var tlvData: String?
                    val tlvs: Hashtable<String, String>
                    try {
                        tlvs = adapter.mposService.getTlvData(0, "9F26")
                        tlvData = tlvs["tlvDataList"]
                        tlvList = TlvCodec.decode(tlvData.toString())
                        adapter.logContext.indented { logDecodeTlvs(tlvList) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.Approved, tlvList)
                }

                MPOSService.TransactionResult.CANCEL ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.Cancel, null)

                MPOSService.TransactionResult.CAPK_FAIL ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.CapkFail, null)

                // Reads a long tag list with the first argument set to 1, unlike the 0 used for
                // the other reads, and returns the table's tlvDataList together with its ksn.
                MPOSService.TransactionResult.DECLINED -> {
                    val tlvs = adapter.mposService.getTlvData(
                        1,
                        "4F50575A5F205F245F255F305F345F2A8284898A8E95999A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F169F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F4E"
                    )

                    ksn = tlvs["ksn"]
                    encryptedCardNumber = tlvs["tlvDataList"]

                    // Both values must be present. If either is missing, the listener still gets
                    // the declined callback, but with null instead of a partial EncryptedCardData.
                    val encryptedCard = if (ksn != null && encryptedCardNumber != null) {
                        EncryptedCardData(encryptedCardNumber, ksn)
                    } else {
                        null
                    }
                    deviceCallback?.onEmvTransactionFinalResultDeclined(encryptedCard)
                }

                // Every remaining outcome maps to a PosResponse of the same meaning, with no TLV
                // data.
                MPOSService.TransactionResult.DEVICE_ERROR ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.DeviceError, null)

                MPOSService.TransactionResult.FALLBACK ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.Fallback, null)

                MPOSService.TransactionResult.TERMINATED ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.Terminated, null)

                MPOSService.TransactionResult.SELECT_APP_FAIL ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.SelectAppFail, null)

                MPOSService.TransactionResult.NOT_ICC ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.NotIcc, null)

                MPOSService.TransactionResult.NFC_TERMINATED ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.NfcTerminated, null)

                MPOSService.TransactionResult.MISSING_MANDATORY_DATA ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.MissingMandatoryData, null)

                MPOSService.TransactionResult.CARD_NOT_SUPPORTED ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.CardNotSupported, null)

                MPOSService.TransactionResult.CARD_REMOVED ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.CardRemoved, null)

                MPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.CardBlockedOrNoEmvApps, null)

                MPOSService.TransactionResult.INVALID_ICC_DATA ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.InvalidIccData, null)

                MPOSService.TransactionResult.TRADE_LOG_FULL ->
                    deviceCallback?.onEmvTransactionFinalResult(PosResponse.TradeLogFull, null)
            }
        }

        /**
         * Reports the result of a sendMessage request, which calls updateWorkKey. A null result
         * becomes UpdateFail through toUpdateStatus.
         */
        override fun onRequestUpdateWorkKeyResult(result: MPOSService.UpdateInformationResult?) {
            adapter.logContext.logBlock("Received: onRequestUpdateWorkKeyResult") {
                logUpdateInfoResult(result)
            }
            adapter.listener?.onStatus(toUpdateStatus(result))
        }

        override fun onReturnReversalData(tlv: String) {
            adapter.logContext.logMessage("Received: onReturnReversalData")
            deviceCallback?.onReturnReversalData(tlv)
        }

        /**
         * The integer argument is only logged and is not passed to the listener.
         */
        override fun onReturnUpdateEMVAPPResult(
            result: MPOSService.UpdateEMVResult?,
            i: Int,
        ) {
            adapter.logContext.logBlock("Received: onReturnUpdateEMVAPPResult") {
                logUpdateEmvResult(result, i)
            }
            // Mapped to EmvUpdateStatus rather than to EmvStateHolder like the other update
            // callbacks. A null result is reported as UpdateFail, so the listener cannot tell it
            // apart from a real failure.
            val status = when (result) {
                MPOSService.UpdateEMVResult.UPDATE_SUCCESS -> EmvUpdateStatus.UpdateSuccess
                MPOSService.UpdateEMVResult.UPDATE_FAIL -> EmvUpdateStatus.UpdateFail
                MPOSService.UpdateEMVResult.UPDATE_EMV_AID_FAIL -> EmvUpdateStatus.UpdateEmvAidFail
                MPOSService.UpdateEMVResult.UPDATE_EMV_CAPK_FAIL -> EmvUpdateStatus.UpdateEmvCapkFail
                MPOSService.UpdateEMVResult.UPDATE_EMV_TERMIANL_CFG_FAIL -> EmvUpdateStatus.UpdateEmvTerminalCfgFail
                MPOSService.UpdateEMVResult.UPDATE_EMV_ADDITIONAL_AID_FAIL -> EmvUpdateStatus.UpdateEmvAdditionalAidFail
                null -> EmvUpdateStatus.UpdateFail
            }
            adapter.listener?.onEmvUpdateResult(status)
        }

        /**
         * Shares toUpdateStatus with the work-key result, but is delivered through
         * onFirmwareUpdateResult.
         */
        override fun onUpdatePosFirmwareResult(result: MPOSService.UpdateInformationResult?) {
            adapter.logContext.logBlock("Received: onUpdatePosFirmwareResult") {
                logUpdatePosFirmware(result)
            }
            deviceCallback?.onFirmwareUpdateResult(toUpdateStatus(result))
        }

        /**
         * The LogContext extensions from here to the end of the class only format log lines for
         * the handlers above. None of them reads from or writes to the device.
         */
        private fun LogContext.logPollCardResult(
            result: MPOSService.DoPollCardResult,
            hashtable: Hashtable<String, String>?,
        ) {
            grouped {
                logValue("Trade result:", result)
                logValue("Decode data:", hashtable)
            }
        }

        private fun LogContext.logError(error: MPOSService.Error) {
            grouped {
                logMessage("error: $error")
            }
        }

        private fun LogContext.logTransactionResult(result: MPOSService.TransactionResult) {
            grouped {
                logValue("TransactionResult:", result)
            }
        }

        private fun LogContext.logUpdateEmvResult(result: MPOSService.UpdateEMVResult?, i: Int) {
            grouped {
                logMessage("updateEMVResult: $result")
                logMessage("i : $i")
            }
        }

        private fun LogContext.logUpdateInfoResult(result: MPOSService.UpdateInformationResult?) {
            grouped {
                logMessage("updateInformationResult: ${result?.name}")
            }
        }

        private fun LogContext.logOnlineRequest(tlvString: String) {
            grouped {
                logValue("TlvString:", tlvString)
            }
        }

        private fun LogContext.logSelectEmvAppList(apps: ArrayList<String>) {
            grouped {
                logPrefixed("Apps:", apps)
            }
        }

        private fun LogContext.logNfcDecode(hashtable: Hashtable<String, String>?) {
            grouped {
                logValue("decodeData:", hashtable)
            }
        }

        /**
         * Logs both the raw and the decoded firmware value, so a mismatch in hex decoding can be
         * seen in the log.
         */
        private fun LogContext.logMposInfo(
            hashtable: Hashtable<String, String>,
            firmwareHex: String?,
            firmware: String?,
            hardwareVersion: String?,
            charging: Boolean,
            batteryLevel: String?,
            tokenRequired: Boolean?,
        ) {
            grouped {
                logPrefixed("Hashtable:", hashtable)
                logPrefixed("FirmwareHexValue:", firmwareHex)
                logPrefixed("Firmware:", firmware)
                logPrefixed("hardwareVersion:", hardwareVersion)
                logPrefixed("IsCharging:", charging)
                logPrefixed("BatteryLevel:", batteryLevel)
                logPrefixed("IsEnablementTokenRequired:", tokenRequired)
            }
        }

        /**
         * Called inside the try block of the APPROVED branch, so an exception thrown while logging
         * is also swallowed there.
         */
        private fun LogContext.logDecodeTlvs(tlvList: List<TlvElement>?) {
            logMessage("Decoding Tlvs")
            grouped {
                logValue("TlvList:", tlvList)
            }
        }

        private fun LogContext.logDecodeEmvChip(result: GardazoEmvResultData) {
            logMessage("Decoding EmvChipResult")
            grouped {
                logValue("Data:", result)
            }
        }

        private fun LogContext.logDecodeNfc(result: GardazoNfcResult) {
            logMessage("Decoding NfcResult")
            grouped {
                logValue("Data:", result)
            }
        }

        private fun LogContext.logDecodeSwipe(result: GardazoSwipeResult) {
            logMessage("Decoding swipeResult")
            grouped {
                logValue("Data:", result)
            }
        }

        private fun LogContext.logUpdatePosFirmware(result: MPOSService.UpdateInformationResult?) {
            grouped {
                logMessage("updateInformationResult: ${result?.name}")
            }
        }
    }

    /**
     * Polls isReady() up to nine times, for i from 0 to 8, half a second apart. It returns the
     * same way whether or not the device became ready, so callers cannot tell a timeout from
     * success.
     */
    override fun awaitReady() {
        // Sleeps only between attempts: the check i == 8 returns before the last sleep. The
        // longest wait is therefore 8 sleeps of 500 ms, which is 4 seconds, plus the time spent in
        // nine isReady calls.
        for (i in 0..8) {
            val result = mposService.isReady()
            if (result || i == 8) {
                return
            }
            Thread.sleep(500)
        }
    }

    /**
     * Only logged and forwarded. The listener learns the outcome through
     * onRequestMposDisconnected, and the listener stays attached.
     */
    override fun disconnect() {
        logContext.logBlock("Requested: disconnect") { logDisconnectStart() }
        mposService.disconnect()
    }

    /**
     * Ends the session. The listener is cleared first, so callbacks raised while the service
     * closes are dropped. The service's listener is then unset and the service is closed.
     * Afterwards setListener can attach a new listener.
     */
    override fun finish() {
        logContext.logBlock("Requested: finish") { logFinishStart() }
        listener = null
        mposService.setListener(null)
        mposService.close()
    }

    /**
     * Must be called before device events can arrive, because this is where TradeCallback is
     * registered. A second call without finish in between throws AlreadyConnectedException after
     * logging it, and leaves the first listener in place.
     */
    override fun setListener(listener: PosDevice.PosDeviceListener) {
        logContext.logBlock("Requested: Init") { logInitStart(listener) }
        if (this.listener != null) {
            logContext.indented { logAlreadyConnectedChild() }
            throw AlreadyConnectedException()
        }
        // Stored before initListener, so an event delivered as soon as registration happens
        // already finds a listener.
        this.listener = listener

        logContext.indented {
            logInitChild(this@MposAdapter)
        }
        // setContext is called before initListener, and this order should be kept when changing
        // the setup.
        mposService.setContext()
        mposService.initListener(handler, callback)
    }

    /**
     * Starts a card poll. The result arrives later on onDoPollCardResult, not as a return value.
     */
    override fun waitForCard(
        cardTradeMode: TradeMode,
        timeout: Int,
    ) {
        // Any TradeMode not listed throws DataException before anything is logged or sent to the
        // device.
        val mode = when (cardTradeMode) {
            TradeMode.SwipeTapInsert -> MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD
            TradeMode.SwipeInsert -> MPOSService.CardTradeMode.SWIPE_INSERT_CARD
            TradeMode.Swipe -> MPOSService.CardTradeMode.ONLY_SWIPE_CARD
            TradeMode.Insert -> MPOSService.CardTradeMode.ONLY_INSERT_CARD
            TradeMode.Tap -> MPOSService.CardTradeMode.ONLY_TAP_CARD
            else -> throw DataException("Trade Mode $cardTradeMode not supported")
        }
        logContext.logBlock("Requested: waitForCard") {
            logWaitForCardStart(
                mode = cardTradeMode,
                timeout = timeout,
                cardTradeMode = mode,
            )
        }
        // The mode is set first, so the following waitForCard poll uses it.
        mposService.setCardTradeMode(mode)
        mposService.waitForCard(timeout)
    }

    /**
     * Used after onChipInserted. The device then answers through onRequestSelectEmvApp,
     * onRequestSetPin, onRequestGarviTra and finally onRequestTransactionResult.
     */
    override fun startEmv() {
        logContext.logBlock("Requested: startEmv") { logStartEmvStart() }
        mposService.startEmv(MPOSService.EmvOption.START)
    }

    /**
     * Synchronous read with no logging. It requests a TLV tag list with the first argument set to
     * 1, and only the sixth and seventh constructor arguments carry data. Those are the raw
     * tlvDataList and the ksn, either of which may be null.
     */
    override fun readCardInfo(): GardazoNfcResult {
        val decodedData = mposService.getTlvData(
            1,
            "4F505A575F205F245F255F2A5F305F348284898A8E95999A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F169F1A9F1E9F219F269F279F339F349F359F369F379F399F409F41",
        )

        val ksn = decodedData["ksn"]
        val tlvData = decodedData["tlvDataList"]

        return GardazoNfcResult(
            null,
            null,
            null,
            null,
            null,
            tlvData,
            ksn,
            null,
            null,
            null,
            null,
            null,
            null,
        )
    }

    /**
     * The index is a position in the list given to onMustSelectEmvApp, which keeps undecodable
     * entries so that positions line up.
     */
    override fun selectEmvApp(index: Int) {
        logContext.logBlock("Requested: selectEmvApp") { logSelectEmvAppStart(index) }
        mposService.selectEmvApp(index)
    }

    /**
     * Only a fixed message is logged; the PIN data is never written to the log.
     */
    override fun execute(pin: PinData) {
        logContext.logMessage("Requested: sendPin")
        mposService.sendPin(pin)
    }

    /**
     * Answers onRequestGarviTra with the online authorization response. The final outcome then
     * comes back through onRequestTransactionResult.
     */
    override fun sendOnlineResult(tlv: String) {
        logContext.logBlock("Requested: sendOnlineResult") { logOnlineResultStart(tlv = tlv) }
        mposService.sendOnlineResult(tlv)
    }

    /**
     * The only request that returns a device answer directly. The call blocks for as long as
     * mposService.isCardExist does with the given timeout.
     */
    override fun isCardExist(timeout: Int): Boolean {
        logContext.logBlock("Requested: isCardExist") { logIsCardExistStart() }
        return mposService.isCardExist(timeout)
    }

    override fun setEmvServerConnected(isConnected: Boolean) {
        logContext.logBlock("Requested: setEmvServerConnected") {
            logServerConnectedStart(isConnected = isConnected)
        }
        mposService.setEmvServerConnected(isConnected)
    }

    /**
     * Logged on the caller's thread, but the connection is started on the handler. The method
     * therefore returns before the connection attempt begins, and the outcome comes back through
     * the connected or no-device callbacks.
     */
    override fun connectBluetoothDevice(blueToothAddress: String) {
        logContext.logBlock("Requested: connectBluetoothDevice") {
            logConnectBluetoothStart(address = blueToothAddress)
        }
        // The Bluetooth buffer is cleared before connecting, inside the same posted block, so both
        // run in order on the handler thread.
        handler.post {
            mposService.clearBluetoothBuffer()
            mposService.connectBluetooth(
                false,
                10,
                1,
                blueToothAddress,
            )
        }
    }

    /**
     * The envelope is sent as a work-key update, and the result arrives on
     * onRequestUpdateWorkKeyResult as an onStatus call.
     */
    override fun sendMessage(envelope: String) {
        logContext.logBlock("Requested: updateWorkKey") {
            logUpdateWorkKeyStart(
                envelope,
            )
        }
        mposService.updateWorkKey(envelope)
    }

    /**
     * The reader reports its ID within its info, so the next info result answers as the ID.
     */
    override fun getPosId() {
        logContext.logMessage("Requested: getPosId")
        idRequested = true
        mposService.getPosInfo()
    }

    /**
     * Leaves idRequested unchanged, so if getPosId is still waiting for its answer, that next info
     * result is still reported as the ID.
     */
    override fun getPosInfo() {
        logContext.logBlock("Requested: getPosInfo") { logGetPosInfoStart() }
        mposService.getPosInfo()
    }

    override fun setEmvFinalConfirm(isConfirmed: Boolean) {
        logContext.logBlock("Requested: setEmvFinalConfirm") {
            logEmvFinalConfirmStart(
                isConfirmed,
            )
        }
        mposService.setEmvFinalConfirm(isConfirmed)
    }

    /**
     * The regex removes leading zeros but leaves the last character alone. For example, 00150
     * becomes 150 and 000 becomes 0, because the lookahead stops the match before the end of the
     * string.
     */
    private fun formatAmount(money: Money): String {
        // Strip leading zeros, keeping a lone zero
        return moneyConverter.format(money).replace(Regex("^0+(?!$)"), "")
    }

    /**
     * Sends the amount and its transaction type to the device before waitForCard. Each
     * TransactionData value is mapped to the device enum in a when expression with no else branch.
     */
    override fun setAmount(
        money: Money,
        transactionType: TransactionData,
    ) {
        val type = when (transactionType) {
            TransactionData.Admin -> MPOSService.TransactionType.ADMIN
            TransactionData.Cash -> MPOSService.TransactionType.CASH
            TransactionData.Cashback -> MPOSService.TransactionType.CASHBACK
            TransactionData.CashDeposit -> MPOSService.TransactionType.CASHDEPOSIT
            TransactionData.ECQ_CashLoad -> MPOSService.TransactionType.ECQ_CASH_LOAD
            TransactionData.ECQ_CashLoadVoid -> MPOSService.TransactionType.ECQ_CASH_LOAD_VOID
            TransactionData.ECQ_DesignatedLoad -> MPOSService.TransactionType.ECQ_DESIGNATED_LOAD
            TransactionData.ECQ_InquireLog -> MPOSService.TransactionType.ECQ_INQUIRE_LOG
            TransactionData.ECQ_UndesignatedLoad -> MPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD
            TransactionData.Goods -> MPOSService.TransactionType.GOODS
            TransactionData.Inquiry -> MPOSService.TransactionType.INQUIRY
            TransactionData.Payment -> MPOSService.TransactionType.PAYMENT
            TransactionData.Preuth -> MPOSService.TransactionType.PREAUTH
            TransactionData.PublicBankOfChinaLOG -> MPOSService.TransactionType.PBOCLOG
            TransactionData.Refund -> MPOSService.TransactionType.REFUND
            TransactionData.Sale -> MPOSService.TransactionType.SALE
            TransactionData.Services -> MPOSService.TransactionType.SERVICES
            TransactionData.Transfer -> MPOSService.TransactionType.TRANSFER
            TransactionData.UpdatePin -> MPOSService.TransactionType.UPDATE_PIN
        }
        // The device is told to use an amount point only for currencies with exponent TWO. Any
        // other exponent sends false.
        val hasAmountPoint = money.currency.exponent == Currency.Exponent.TWO
        val amount = formatAmount(money)
        logContext.logBlock("Requested: setAmount") {
            logSetAmountStart(
                money = money,
                transactionType = transactionType,
                hasAmountPoint = hasAmountPoint,
                amount = amount,
            )
        }
        // setAmountPoint is called before setAmount, so the amount string is interpreted with the
        // point setting already in place.
        mposService.setAmountPoint(hasAmountPoint)
        // The second argument is a fixed cashback of 0. The log helper for these fields also
        // prints 0, so the two should be kept in step.
        mposService.setAmount(
            amount,
            "0",
            money.currency.numericCode,
            type,
        )
    }

    override fun reset() {
        throw UnsupportedOperationException()
    }

    /**
     * Log-only helpers that write the nested request entries for the adapter's own methods. They
     * never call the device, and the call names they print are fixed text.
     */
    companion object {
        private fun LogContext.logDisconnectStart() {
            indented { logDisconnectBluetooth() }
        }

        private fun LogContext.logDisconnectBluetooth() {
            logMessage("Calling MPOSService.disconnectBT")
        }

        private fun LogContext.logFinishStart() {
            indented { logClearListenerChild() }
        }

        /**
         * Writes the lines shown under a finish request, using fixed null values for the listener
         * and context.
         */
        private fun LogContext.logClearListenerChild() {
            logMessage("Clearing listener")
            logMessage("Calling MPOSService.initListener")
            grouped { logNullListenerChild() }
            logMessage("Calling MPOSService.setConext")
            grouped { logNullContextChild() }
        }

        private fun LogContext.logNullListenerChild() {
            logPrefixed("Listener:", "null")
        }

        private fun LogContext.logNullContextChild() {
            logPrefixed("Context:", "null")
        }

        /**
         * Writes the mode and timeout as requested, then one indented line for each device step of
         * waitForCard.
         */
        private fun LogContext.logWaitForCardStart(
            mode: TradeMode,
            timeout: Int,
            cardTradeMode: MPOSService.CardTradeMode,
        ) {
            grouped { logWaitModeDetails(mode, timeout) }
            indented { logSetCardTradeMode(cardTradeMode) }
            indented { logPollCardChild(timeout) }
        }

        private fun LogContext.logWaitModeDetails(
            mode: TradeMode,
            timeout: Int,
        ) {
            logMessage("Mode: $mode")
            logMessage("Timeout: $timeout")
        }

        private fun LogContext.logSetCardTradeMode(cardTradeMode: MPOSService.CardTradeMode) {
            logMessage("Calling MPOSService.setCardTradeMode")
            grouped { logModeChild(cardTradeMode) }
        }

        private fun LogContext.logModeChild(cardTradeMode: MPOSService.CardTradeMode) {
            logPrefixed("Mode:", cardTradeMode)
        }

        private fun LogContext.logPollCardChild(timeout: Int) {
            logMessage("Calling MPOSService.doPollCard")
            grouped { logTimeoutChild(timeout) }
        }

        private fun LogContext.logTimeoutChild(timeout: Int) {
            logPrefixed("Timeout:", timeout)
        }

        private fun LogContext.logStartEmvStart() {
            indented { logDoEmvAppChild() }
        }

        private fun LogContext.logDoEmvAppChild() {
            logMessage("Calling MPOSService.doEmvApp")
            grouped { logEmvStartChild() }
        }

        private fun LogContext.logEmvStartChild() {
            logMessage("EmvOption: MPOSService.EmvOption.START")
        }

        private fun LogContext.logSelectEmvAppStart(index: Int) {
            grouped { logIndexChild(index) }
            indented { logSelectEmvAppChild(index) }
        }

        private fun LogContext.logSelectEmvAppChild(index: Int) {
            logMessage("Calling MPOSService.selectEmvApp")
            grouped { logIndexEmvChild(index) }
        }

        private fun LogContext.logIndexEmvChild(index: Int) {
            logPrefixed("Index:", index)
        }

        private fun LogContext.logIndexChild(index: Int) {
            logPrefixed("Index:", index)
        }

        private fun LogContext.logOnlineResultStart(tlv: String) {
            grouped { logTlvChild(tlv) }
            indented { logGarviTraChild(tlv) }
        }

        private fun LogContext.logTlvChild(tlv: String) {
            logValue("Tlv:", tlv)
        }

        private fun LogContext.logGarviTraChild(tlv: String) {
            logMessage("Calling MPOSService.sendGarviTraResult")
            grouped { logTlvLowerChild(tlv) }
        }

        private fun LogContext.logTlvLowerChild(tlv: String) {
            logValue("Tlv:", tlv)
        }

        private fun LogContext.logIsCardExistStart() {
            indented { logIsCardExistChild() }
        }

        private fun LogContext.logIsCardExistChild() {
            logMessage("Calling MPOSService.isCardExist")
        }

        private fun LogContext.logServerConnectedStart(isConnected: Boolean) {
            grouped { logConnectedChild(isConnected) }
            indented { logIsServerConnectedChild(isConnected) }
        }

        private fun LogContext.logIsServerConnectedChild(isConnected: Boolean) {
            logMessage("Calling MPOSService.isServerConnected")
            grouped { logConnectedLowerChild(isConnected) }
        }

        private fun LogContext.logConnectedLowerChild(isConnected: Boolean) {
            logMessage("Connected: $isConnected")
        }

        private fun LogContext.logConnectedChild(isConnected: Boolean) {
            logMessage("Connected: $isConnected")
        }

        private fun LogContext.logConnectBluetoothStart(address: String) {
            grouped { logAddressChild(address) }
            indented { logConnectBluetoothChild(address) }
        }

        private fun LogContext.logConnectBluetoothChild(address: String) {
            logMessage("Calling MPOSService.clearBluetoothBuffer")
            logMessage("Calling MPOSService.connectBluetoothDevice")
            grouped { logAddressBluetoothChild(address) }
        }

        private fun LogContext.logAddressBluetoothChild(address: String) {
            logPrefixed("Address:", address)
        }

        private fun LogContext.logAddressChild(address: String) {
            logMessage("Address: $address")
        }

        private fun LogContext.logUpdateWorkKeyStart(envelope: String) {
            grouped { logEnvelopeChild(envelope) }
        }

        private fun LogContext.logEnvelopeChild(envelope: String) {
            logValue("Envelope", envelope)
        }

        private fun LogContext.logGetPosInfoStart() {
            indented { logGetMposInfoChild() }
        }

        private fun LogContext.logGetMposInfoChild() {
            logMessage("Calling MPOSService.getMposInfo")
        }

        private fun LogContext.logEmvFinalConfirmStart(isConfirmed: Boolean) {
            grouped { logConfirmedChild(isConfirmed) }
            indented { logFinalConfirmChild(isConfirmed) }
        }

        private fun LogContext.logFinalConfirmChild(isConfirmed: Boolean) {
            logMessage("Calling MPOSService.finalConfirm")
            grouped { logConfirmedLowerChild(isConfirmed) }
        }

        private fun LogContext.logConfirmedLowerChild(isConfirmed: Boolean) {
            logMessage("Confirmed: $isConfirmed")
        }

        private fun LogContext.logConfirmedChild(isConfirmed: Boolean) {
            logMessage("Confirmed: $isConfirmed")
        }

        /**
         * Mirrors setAmount in three parts: the input details, the setAmount call fields, and the
         * setAmountPoint flag.
         */
        private fun LogContext.logSetAmountStart(
            money: Money,
            transactionType: TransactionData,
            hasAmountPoint: Boolean,
            amount: String,
        ) {
            grouped { logAmountDetails(money, transactionType, hasAmountPoint) }
            indented { logSetAmountChild(amount, money, transactionType) }
            indented { logSetAmountPointChild(hasAmountPoint) }
        }

        private fun LogContext.logAmountDetails(
            money: Money,
            transactionType: TransactionData,
            hasAmountPoint: Boolean,
        ) {
            logMessage("Amount: ${money.amount}")
            logMessage("CurrencyCode: ${money.currency.numericCode}")
            logMessage("TransactionType: $transactionType")
            logMessage("hasAmountPoint: $hasAmountPoint")
        }

        private fun LogContext.logSetAmountChild(
            amount: String,
            money: Money,
            transactionType: TransactionData,
        ) {
            logMessage("Calling MPOSService.setAmount")
            grouped { logAmountFields(amount, money, transactionType) }
        }

        private fun LogContext.logAmountFields(
            amount: String,
            money: Money,
            transactionType: TransactionData,
        ) {
            logValue("Amount:", amount)
            // Prints the same fixed cashback of 0 that setAmount sends.
            logValue("Cashback amount:", 0)
            logPrefixed("CurrencyCode:", money.currency.numericCode)
            logPrefixed("TransactionType:", transactionType)
        }

        private fun LogContext.logSetAmountPointChild(hasAmountPoint: Boolean) {
            logMessage("Calling MPOSService.setAmountPoint")
            grouped { logHasAmountPointChild(hasAmountPoint) }
        }

        private fun LogContext.logHasAmountPointChild(hasAmountPoint: Boolean) {
            logPrefixed("hasAmountPoint:", hasAmountPoint)
        }

        private fun LogContext.logInitStart(listener: PosDevice.PosDeviceListener) {
            grouped { logListenerChild(listener) }
        }

        private fun LogContext.logListenerChild(listener: PosDevice.PosDeviceListener) {
            logMessage("Listener: $listener")
        }

        /**
         * Writes the setContext and initListener steps of setListener, together with the handler
         * and callback that are passed to the device.
         */
        private fun LogContext.logInitChild(adapter: MposAdapter) {
            logMessage("Calling MPOSService.setContext")
            logMessage("Calling MPOSService.initListener")
            grouped { logHandlerCallback(adapter) }
        }

        /**
         * Reads the adapter's private handler and callback, which is allowed because the companion
         * object belongs to MposAdapter.
         */
        private fun LogContext.logHandlerCallback(adapter: MposAdapter) {
            logPrefixed("Handler:", adapter.handler)
            logPrefixed("Callback:", adapter.callback)
        }

        private fun LogContext.logAlreadyConnectedChild() {
            logMessage("Failing with AlreadyConnectedException")
        }
    }
}

