/*
 * Implements PosDevice on top of QposServiceAdapter, in two directions. Outgoing methods log the
 * request and forward it, with little conversion, to the adapter. A private callback object
 * receives SDK events and turns them into domain calls on the stored PosDevice.Listener. init must
 * run first: it refuses when the service already has a listener, then stores the listener and
 * registers the callback with mHandler; finish clears both. Several callbacks call back into
 * qposService synchronously (getIccTag, getNfcBatchData) to gather extra TLV hex, which TlvCodec
 * decodes into card data. setAmount has to come before a transaction starts, because the callback
 * throws if the SDK asks for an amount.
 */
package app.pos.listener

import app.reader.pos.PinTextStore
import app.reader.pos.PosDevice
import app.reader.pos.PosErrorMapper
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import android.os.Handler
import app.error2.AlreadyConnectedException
import com.gardazo.xpos.QPOSService
import com.gardazo.xpos.QPOSService.CardTradeMode
import com.gardazo.xpos.QPOSService.Display
import com.gardazo.xpos.QPOSService.DoTradeResult
import com.gardazo.xpos.QPOSService.EMVDataOperation
import com.gardazo.xpos.QPOSService.TransactionType
import gardazo.result.GardazoCardTradeMode
import gardazo.result.GardazoConfigResult
import gardazo.result.GardazoEmvResultData
import gardazo.result.GardazoFirmwareUpdateStatus
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoNfcResult
import gardazo.result.GardazoPinData
import gardazo.result.GardazoSwipeResult
import gardazo.result.PosCommand
import gardazo.result.PosResponse
import gardazo.result.TransactionData
import emv.tlv.TlvCodec
import emv.tlv.TlvElement
import java.util.ArrayList
import java.util.Hashtable
import money.MoneyConverter
import money.Currency
import money.Money
import codec.hex.hexToString

// =============================================================================
// Capa Adaptadora QPOS
// Traducción de API QPOS → Operaciones de dominio de PosDevice
// =============================================================================

/**
 * Adaptador de implementación QPOS de [PosDevice].
 *
 * Traduce las operaciones de [PosDevice] a llamadas a [QposServiceAdapter] y convierte los
 * callbacks del SDK QPOS (Hashtables, strings TLV en hexadecimal, enums) en datos del dominio
 * que se entregan al [PosDevice.Listener].
 *
 * @property qposService Delegado que accede al SDK QPOS.
 * @property qposPinTexts Proveedor de los textos a mostrar en pantalla al pedir el PIN
 * @property moneyConverter instancia de parseador/serializador entre Money y String
 */
class QposAdapter(
    private val qposService: QposServiceAdapter,
    private val qposPinTexts: PinTextStore,
    logContextFactory: LogContextFactory,
    private val moneyConverter: MoneyConverter,
    private val mHandler: Handler,
) : PosDevice {

    /**
     * Null until init and set back to null by finish. Every callback reaches it with a safe call,
     * so SDK events that arrive while it is null are logged and then dropped.
     */
    private var listener: PosDevice.Listener? = null
    /**
     * One shared buffered log context, used by the public methods and by the callback object,
     * which gets it through its constructor.
     */
    private val logger: BufferedLogContext =
        logContextFactory.createForLevel("QPOSLOG - ADAPTER", LogLevel.Info, "--------------------------------------------------")

    /**
     * Callback del SDK QPOS.
     * Cada override traduce el resultado del hardware y lo entrega al [listener].
     */
    private val callback = object : IgnoredCallbackLogger(logger) {

        // Turns a hex-encoded text value into a readable string for the label and name tags. A
        // null input gives null. A hex string that hexToString rejects with NumberFormatException
        // also gives null instead of throwing, so one bad tag does not abort the whole card
        // result.
        fun String?.parseIfNotNull() = if (this != null) {
            try {
                this.hexToString()
            } catch (e: NumberFormatException) {
                null
            }
        } else
            null

        // PosErrorMapper receives both the SDK error and its toString text. Only the mapped domain
        // error reaches the listener.
        override fun onError(error: QPOSService.Error) {
            logger.logBlock("Received: onError") {
                grouped { logMessage("error: $error") }
            }
            listener?.onError(PosErrorMapper.mapError(error, error.toString()))
        }

        // The string argument is neither logged nor forwarded. Any ICC exception report only asks
        // the listener to cancel.
        override fun onEmvICCExceptionData(s: String) {
            logger.logBlock("Received: onEmvICCExceptionData")
            listener?.onCancelRequired()
        }

        override fun onRequestDisplay(display: QPOSService.Display) {
            logger.logBlock("Received: onRequestDisplay") {
                grouped { logPrefixed("Display:", display) }
            }
            // Only the PIN-entry prompt and card removal reach the listener. Every other display
            // constant is named one by one and maps to Unit, so it is logged above and otherwise
            // ignored.
            when (display) {
                QPOSService.Display.INPUT_PIN_ING -> listener?.onPinInput()
                QPOSService.Display.CARD_REMOVED -> listener?.onCardRemoved()
                Display.TRY_ANOTHER_INTERFACE,
                Display.PLEASE_WAIT,
                Display.REMOVE_CARD,
                Display.CLEAR_DISPLAY_MSG,
                Display.PROCESSING,
                Display.PIN_OK,
                Display.TRANSACTION_TERMINATED,
                Display.MAG_TO_ICC_TRADE,
                Display.INPUT_OFFLINE_PIN_ONLY,
                Display.INPUT_LAST_OFFLINE_PIN,
                Display.MSR_DATA_READY,
                Display.NOT_ALLOWED_LOW_TRADE,
                Display.PlEASE_TAP_CARD_AGAIN -> Unit
            }
        }

        // Every field is read from the SDK hashtable by its string key. A missing key gives null,
        // except isCharging: it is true only when the value equals "true" ignoring case, so a
        // missing or other value gives false.
        override fun onQposInfoResult(hashtable: Hashtable<String, String>) {
            val firmware = hashtable.get("firmwareVersion")
            val hardware = hashtable.get("hardwareVersion")
            val isChargingStr = hashtable.get("isCharging")
            val isCharging = (isChargingStr?.lowercase() == "true")
            val batteryLevel = hashtable.get("batteryPercentage")
            val batteryVersion = hashtable.get("bootloaderVersion")

            logger.logBlock("Received: onQposInfoResult") {
                grouped {
                    logPrefixed("Hashtable:", hashtable)
                    logPrefixed("Firmware:", firmware)
                    logPrefixed("HardwareVersion:", hardware)
                    logPrefixed("Bootloader Versin:", batteryVersion)
                    logPrefixed("IsCharging:", isCharging)
                    logPrefixed("BatteryLevel:", batteryLevel)
                }
            }
            // Keeps only the digits and parses them. For example "85%" becomes "85" and then 85. A
            // value with no digits leaves an empty string whose toInt throws, and so does a digit
            // run too long for Int; both are caught and give null, as does a missing key.
            val batteryValue = try {
                batteryLevel?.replace("%", "")?.filter { it.isDigit() }?.toInt()
            } catch (e: Exception) {
                null
            }
            // This path always reports isEnablementTokenRequired as null. bootloaderVersion takes
            // the value read from the "bootloaderVersion" key.
            val info = GardazoInfoData(
                firmware = firmware,
                hardwareVersion = hardware,
                bootloaderVersion = batteryVersion,
                isCharging = isCharging,
                batteryLevel = batteryValue,
                isEnablementTokenRequired = null
            )
            listener?.onInfoResult(info)
        }

        override fun onRequestNoQposDetected() {
            logger.logBlock("Received: onRequestNoQposDetected")
            listener?.onNoQposDetected()
        }

        override fun onRequestQposConnected() {
            logger.logBlock("Received: onRequestQposConnected")
            listener?.onConnected()
        }

        override fun onRequestQposDisconnected() {
            logger.logBlock("Received: onRequestQposDisconnected")
            listener?.onDisconnected()
        }

        override fun onRequestNoQposDetectedUnbond() {
            logger.logBlock("Received: onRequestNoQposDetectedUnbond")
            listener?.onNoQposDetectedUnbond()
        }

        override fun onRequestFinalConfirm() {
            logger.logBlock("Received: onRequestFinalConfirm")
            listener?.onEmvRequestFinalConfirm()
        }

        override fun onRequestSelectEmvApp(apps: ArrayList<String>) {
            logger.logBlock("Received: onRequestSelectEmvApp") {
                grouped { logPrefixed("Apps:", apps) }
            }
            listener?.onMustSelectEmvApp(apps)
        }

        override fun onReturnUpdateEMVResult(result: Boolean) {
            logger.logBlock("Received: onReturnUpdateEMVResult") {
                grouped { logMessage("Success: $result") }
            }
            listener?.onEmvUpdateResult(result)
        }

        // posId is null when the SDK table has no "posId" key, and the listener receives that null
        // as it is.
        override fun onQposIdResult(posIdTable: Hashtable<String, String>) {

            val posId: String? = posIdTable.get("posId")
            logger.logBlock("Received: onQposIdResult") {
                grouped {
                    logPrefixed("Hashtable:", posIdTable)
                    logPrefixed("Id:", posId)
                }
            }
            listener?.onIdResult(posId)
        }

        override fun onUpdatePosFirmwareResult(updateInformationResult: QPOSService.UpdateInformationResult?) {

            logger.logBlock("Received: onUpdatePosFirmwareResult") {
                grouped { logMessage("updateInformationResult: " + updateInformationResult?.name) }
            }
            // A null result and seven failure codes all collapse into UpdateFail. Success,
            // in-progress, packet-length, packet-verify, USB-reconnect and low-power results each
            // keep their own status. Because the when is used as an expression on a nullable enum,
            // it must cover null and every constant to compile.
            val gardazoResult: GardazoFirmwareUpdateStatus = when (updateInformationResult) {
                QPOSService.UpdateInformationResult.UPDATE_SUCCESS -> GardazoFirmwareUpdateStatus.UpdateSuccess
                QPOSService.UpdateInformationResult.UPDATE_FAIL,
                QPOSService.UpdateInformationResult.UPDATE_CMD_ERROR,
                QPOSService.UpdateInformationResult.UPDATE_SIGNATURE_ERROR,
                QPOSService.UpdateInformationResult.UPDATE_FRAME_LENGTH_ERROR,
                QPOSService.UpdateInformationResult.UPDATE_DATA_FORMAT_ERROR,
                QPOSService.UpdateInformationResult.UPDATE_WRITE_VALUE_ERROR,
                QPOSService.UpdateInformationResult.UPGRADE_NOT_FINISH,
                null-> GardazoFirmwareUpdateStatus.UpdateFail

                QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> GardazoFirmwareUpdateStatus.UpdatePacketLenError
                QPOSService.UpdateInformationResult.UPDATING -> GardazoFirmwareUpdateStatus.Updating
                QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> GardazoFirmwareUpdateStatus.UpdatePacketVerifyError
                QPOSService.UpdateInformationResult.USB_RECONNECTING -> GardazoFirmwareUpdateStatus.UsbReconnecting
                QPOSService.UpdateInformationResult.UPDATE_LOWPOWER -> GardazoFirmwareUpdateStatus.UpdateLowPower
            }

            listener?.onFirmwareUpdateResult(gardazoResult)
        }

        // The reversal TLV is passed on as raw hex without decoding.
        override fun onReturnReversalData(tlv: String) {
            logger.logBlock("Received: onReturnReversalData") {
                grouped { logValue("Tlv:", tlv) }
            }
            listener?.onReturnReversalData(tlv)
        }

        // A null hashtable still produces a GardazoPinData, with both fields null, and it is still
        // delivered to the listener.
        override fun onReturnGetPinResult(result: Hashtable<String, String>?) {

            val pinBlock = result?.get("pinBlock")
            val pinKsn = result?.get("pinKsn")
            val decodeData = GardazoPinData(pinBlock, pinKsn)

            logger.logBlock("Received: onReturnGetPinResult") {
                grouped {
                    logValue("Hashtable:", result)
                    logValue("DecodedData:", decodeData)
                }
            }
            listener?.onPinResult(decodeData)
        }

        // The string argument is only logged. The listener learns only whether the custom config
        // succeeded or failed.
        override fun onReturnCustomConfigResult(isSuccess: Boolean, s: String) {

            logger.logBlock("Received: onReturnCustomConfigResult") {
                grouped {
                    logMessage("Success: $isSuccess")
                    logPrefixed("S:", s)
                }
            }
            val gardazoConfigResult = when (isSuccess) {
                true -> GardazoConfigResult.UpdateSuccess
                false -> GardazoConfigResult.UpdateFail
            }

            listener?.onCustomConfigResult(gardazoConfigResult)
        }

        // Builds the chip-card result. It fetches more tags from the SDK synchronously, appends
        // their TLV hex to the received string, decodes the combined string and picks known tags
        // out of it. The full decoded list is also handed to the listener, so tags not picked out
        // here are still reachable.
        override fun onRequestGarviTra(tlvString: String) {

            logger.logBlock("Received: onRequestGarviTra") { grouped { logValue("TlvString:", tlvString) } }

            // Tags adicionales pedidos al SDK, que se concatenan al TLV recibido
            val requestTags = "505F209F26"
            // tagCount and cardType are passed to getIccTag together with the requestTags hex
            // string.
            val tagCount = 3
            val cardType = 0

            // This is a blocking call into the SDK made from inside an SDK callback. It runs
            // before any decoding, so the result includes the requested tags.
            val response = qposService.getIccTag(cardType, tagCount, requestTags)
            // If the SDK returns no "tlv" entry, only the received TLV is decoded.
            val fullTlvString = (tlvString + (response.get("tlv") ?: ""))
            val tlvList = TlvCodec.decode(fullTlvString)

            var cardNo: String? = null
            var cardholderName: String? = null
            var serviceCode: String? = null
            var pinBlock: String? = null
            var pinKsn: String? = null
            var expireDate: String? = null
            var label: String? = null
            var preferredName: String? = null
            var aid: String? = null
            var tracksKsn: String? = null
            var fallBack: String? = null
            var cvmResult: String? = null

            // Tags are compared in upper case, so lower-case hex tags also match. If a tag appears
            // twice in the combined TLV, the later value overwrites the earlier one. Unknown tags
            // are skipped here but stay in tlvList.
            for (item in tlvList) {

                when (item.tag.uppercase()) {
                    "C4" -> cardNo = item.value
                    "5F20" -> cardholderName = item.value.parseIfNotNull()
                    "5F30" -> serviceCode = item.value
                    "C7" -> pinBlock = item.value
                    "C1" -> pinKsn = item.value
                    "5F24" -> expireDate = item.value
                    "4F" -> aid = item.value
                    "50" -> label = item.value.parseIfNotNull()
                    "9F12" -> preferredName = item.value.parseIfNotNull()
                    "C0" -> tracksKsn = item.value
                    "C2" -> fallBack = item.value
                    "9F34" -> cvmResult = item.value
                }
            }

            // PIN data is attached only when tag C7 was present. A C1 value without C7 is dropped.
            // This differs from the swipe and NFC paths, which always build a GardazoPinData.
            val pinDAta = if (pinBlock != null)
                GardazoPinData(pinBlock = pinBlock, pinBlockKsn = pinKsn)
            else
                null

            // The arguments are positional and most are String?, so they must stay in the order of
            // GardazoEmvResultData's parameters. A swapped pair would still compile.
            val emvchipResult = GardazoEmvResultData(
                cardNo,
                cardholderName,
                serviceCode,
                pinDAta,
                expireDate,
                tracksKsn,
                aid,
                fallBack,
                label,
                preferredName,
                tlvList,
                cvmResult = cvmResult,
            )

            logger.indented{
                logMessage("Decoding EmvChipResult")
                grouped {
                    logValue("Data:", emvchipResult)
                }
            }
            listener?.onEmvResult(emvchipResult)
        }

        override fun onRequestIsServerConnected() {
            logger.logBlock("Received: onRequestIsServerConnected")
            listener?.onEmvRequestIsServerConnected()
        }

        // Sends the final EMV outcome and, only for APPROVED, a decoded tag list read back from
        // the device.
        override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult) {

            logger.logBlock("Received: onRequestTransactionResult") { grouped { logPrefixed("TransactionResult:", transactionResult) } }

            // Any exception thrown while reading or decoding the extra tag is printed and turns
            // the list into null. The listener therefore receives null both for non-approved
            // results and for a failed read.
            val tlvString = if (transactionResult == QPOSService.TransactionResult.APPROVED) {
                try {
                    val info = qposService.getIccTag(0, 1, "9F26")
                    val tlvDataStr = info.get("tlv")
                    val tlvData = TlvCodec.decode(tlvDataStr.toString())
                    tlvData
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else
                null

            logger.indented {
                logMessage("Decoding Tlvs")
                grouped { logValue("TlvList", tlvString) }
            }
            // commonResult is a val that each branch assigns, so Kotlin requires the when to cover
            // every TransactionResult constant. A constant added to the SDK enum stops compilation
            // here until it is mapped.
            val commonResult: PosResponse
            when (transactionResult) {
                QPOSService.TransactionResult.APPROVED -> commonResult = PosResponse.Approved
                QPOSService.TransactionResult.TERMINATED -> commonResult = PosResponse.Terminated
                QPOSService.TransactionResult.DECLINED -> commonResult = PosResponse.Declined
                QPOSService.TransactionResult.CANCEL -> commonResult = PosResponse.Cancel
                QPOSService.TransactionResult.CAPK_FAIL -> commonResult = PosResponse.CapkFail
                QPOSService.TransactionResult.NOT_ICC -> commonResult = PosResponse.NotIcc
                QPOSService.TransactionResult.SELECT_APP_FAIL -> commonResult = PosResponse.SelectAppFail
                QPOSService.TransactionResult.DEVICE_ERROR -> commonResult = PosResponse.DeviceError
                QPOSService.TransactionResult.CARD_NOT_SUPPORTED -> commonResult = PosResponse.CardNotSupported
                QPOSService.TransactionResult.MISSING_MANDATORY_DATA -> commonResult = PosResponse.MissingMandatoryData
                QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS -> commonResult = PosResponse.CardBlockedOrNoEmvApps
                QPOSService.TransactionResult.INVALID_ICC_DATA -> commonResult = PosResponse.InvalidIccData
                QPOSService.TransactionResult.FALLBACK -> commonResult = PosResponse.Fallback
                QPOSService.TransactionResult.NFC_TERMINATED -> commonResult = PosResponse.NfcTerminated
                QPOSService.TransactionResult.CARD_REMOVED -> commonResult = PosResponse.CardRemoved
                QPOSService.TransactionResult.TRADE_LOG_FULL -> commonResult = PosResponse.TradeLogFull
                QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED -> commonResult = PosResponse.TransactionNotAllowedAmountExceed
                QPOSService.TransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW -> commonResult = PosResponse.ContactlessTransactionNotAllow
                QPOSService.TransactionResult.TRANS_TOKEN_INVALID -> commonResult = PosResponse.TransTokenInvalid
                QPOSService.TransactionResult.CARD_BLOCKED -> commonResult = PosResponse.CardBlocked
                QPOSService.TransactionResult.APP_BLOCKED -> commonResult = PosResponse.AppBlocked
                QPOSService.TransactionResult.MULTIPLE_CARDS -> commonResult = PosResponse.MultipleCards
            }

            listener?.onEmvTransactionFinalResult(commonResult, tlvString)
        }

        // Builds the magstripe result straight from the SDK hashtable. A null table gives a result
        // whose fields are all null. A GardazoPinData is always built, even when both PIN values
        // are missing.
        fun processMagTradeResult(decodeData: Hashtable<String, String>?){

            val maskedPan = decodeData?.get("maskedPAN")
            val cardholderName = decodeData?.get("cardholderName")
            val serviceCode = decodeData?.get("serviceCode")
            val pinBlock = decodeData?.get("pinBlock")
            val pinKsn = decodeData?.get("pinKsn")
            val expiryDate = decodeData?.get("expiryDate")
            val encTrack1 = decodeData?.get("encTrack1")
            val encTrack2 = decodeData?.get("encTrack2")
            val trackksn = decodeData?.get("trackksn")

            val decodeSwipeData = GardazoSwipeResult(
                maskedPan,
                cardholderName,
                serviceCode,
                GardazoPinData(pinBlock, pinKsn),
                expiryDate,
                trackksn,
                encTrack1,
                encTrack2
            )

            logger.indented{
                logMessage("Decoding swipeResult")
                grouped { logValue("Data:", decodeSwipeData) }
            }
            listener?.onSwipeResult(decodeSwipeData)
        }

        // Builds the contactless result. The masked PAN, service code, PIN and expiry come from
        // the SDK hashtable. Label, names, AID, dedicated file name, track data and CVM result
        // come from TLV: the NFC batch data plus extra ICC tags, each fetched synchronously from
        // the SDK.
        fun processNfcTradeResult(decodeData: Hashtable<String, String>?){

            logger.logBlock("Received: processNfcTradeResult"){
                grouped { logValue("decodeData:", decodeData) }
            }

            val panNumber = decodeData?.get("maskedPAN")
            val cardholderName = decodeData?.get("cardholderName")
            val serviceCode = decodeData?.get("serviceCode")
            val pinBlock = decodeData?.get("pinBlock")
            val pinKsn = decodeData?.get("pinKsn")
            val expiryDate = decodeData?.get("expiryDate")

            // Los TLV se forman con el lote NFC más los tags ICC pedidos al SDK
            val nfcBatchData = qposService.getNfcBatchData()
            val nfcIccResult = qposService.getIccTag(1, 8, "505F209F129F344F849F6E9F1E")

            val nfcBatchTlvResult = nfcBatchData["tlv"]
            val nfcIccTlvResult = nfcIccResult["tlv"]

            var aid: String? = null
            var label: String? = null
            var preferredName: String? = null
            var cardHolderName: String? = null
            var dedicatedFileName: String? = null
            var track1: String? = null
            var track1Ksn: String? = null
            var cvmResult: String? = null
            var nfcTlvs: List<TlvElement>? = null

            // Both TLV strings must be present. If either is missing, nothing is decoded, nfcTlvs
            // stays null and every TLV-derived field stays null, while the hashtable fields are
            // still delivered.
            if (nfcBatchTlvResult != null && nfcIccTlvResult != null) {
                val tlvs = TlvCodec.decode(nfcBatchTlvResult + nfcIccTlvResult)
                nfcTlvs = tlvs

                // Matching is case-insensitive on the tag, and a repeated tag keeps its last
                // value. In this path C2 fills track1 and C0 fills track1Ksn.
                for (item: TlvElement in tlvs) {

                    when (item.tag.uppercase()) {
                        "50" -> label = item.value.parseIfNotNull()
                        "9F12" -> preferredName = item.value.parseIfNotNull()
                        "84" -> dedicatedFileName = item.value
                        "4F" -> aid = item.value
                        "5F20" -> cardHolderName = item.value.parseIfNotNull()
                        "C0" -> track1Ksn = item.value
                        "C2" -> track1 = item.value
                        "9F34" -> cvmResult = item.value
                    }
                }
            }

            // The cardholder name from tag 5F20 wins. The hashtable's "cardholderName" is used
            // only when the TLV did not yield one, either because the tag was absent or because
            // its hex did not decode.
            val decodeNfcResult = GardazoNfcResult(
                panNumber,
                cardHolderName ?: cardholderName,
                serviceCode,
                GardazoPinData(pinBlock, pinKsn),
                expiryDate,
                track1,
                track1Ksn,
                label,
                preferredName,
                aid,
                dedicatedFileName,
                nfcTlvs,
                cvmResult,
            )
            logger.indented {
                logMessage("Decoding NfcResult")
                grouped { logMessage("Data: $decodeNfcResult") }
            }
            listener?.onNfcResult(decodeNfcResult)
        }

        override fun onDoTradeResult(
            doTradeResult: QPOSService.DoTradeResult,
            hashtable: Hashtable<String, String>?
        ) {
            logger.logBlock("Received: onDoTradeResult"){

                grouped{
                    logValue("Trade result:", doTradeResult)
                    logValue("Decode data:", hashtable)
                }

            }

            // Routes the card-detection outcome. NFC_OFFLINE and NFC_ONLINE both take the
            // contactless path, MCR takes the magstripe path, and ICC only tells the listener that
            // a chip card was inserted. Every other outcome becomes a read error, with
            // NO_UPDATE_WORK_KEY reported as PosCommand.Other.
            when (doTradeResult) {
                DoTradeResult.NFC_DECLINED -> listener?.onReadCardError(PosCommand.NfcDeclined)
                DoTradeResult.NFC_OFFLINE, DoTradeResult.NFC_ONLINE -> processNfcTradeResult(hashtable)
                DoTradeResult.NO_RESPONSE -> listener?.onReadCardError(PosCommand.NoResponse)
                DoTradeResult.NONE -> listener?.onReadCardError(PosCommand.None)
                DoTradeResult.NOT_ICC -> listener?.onReadCardError(PosCommand.NotIcc)
                DoTradeResult.BAD_SWIPE-> listener?.onReadCardError(PosCommand.BadSwipe)
                DoTradeResult.NO_UPDATE_WORK_KEY -> listener?.onReadCardError(PosCommand.Other)
                DoTradeResult.TRY_ANOTHER_INTERFACE -> listener?.onReadCardError(PosCommand.TryAnotherInterface)
                DoTradeResult.CARD_NOT_SUPPORT -> listener?.onReadCardError(PosCommand.CardNotSupported)
                DoTradeResult.PLS_SEE_PHONE -> listener?.onReadCardError(PosCommand.PleaseSeePhone)
                DoTradeResult.MCR -> processMagTradeResult(hashtable)
                DoTradeResult.ICC -> listener?.onChipInserted()
            }
        }

        override fun onRequestTime() {
            logger.logBlock("Received: onRequestTime")
            listener?.onRequestTime()
        }

        // Throws instead of answering the amount request. The exception message states that a
        // transaction must not start before setAmount, which is why setAmount has to run before
        // card detection or EMV start.
        override fun onRequestSetAmount() {
            logger.logBlock("Received: onRequestSetAmount (UNSUPPORTED - WILL THROW EXCEPTION")
            throw RuntimeException("Si se tira esta exception, es que por que se ha iniciado una transaccion SIN setear el monto antes lo cual es un error de implementacion o bien, existen casos en los cuales este metodo se llama aun habiendo seteado el monto.Si es lo ultimo, es necesario realizar un refactor y guardase el monto a operar para poderdevolverlo en este metodo")
        }
    }

    /**
     * Reset current device
     */
    override fun reset() {
        logger.logBlock("Requested: reset"){
            indented {
                logMessage("Calling QPOSService.resetPosStatus")
            }

        }
        // Resets the device state only. The stored listener and callback registration are left
        // unchanged.
        qposService.resetPosStatus()
    }

    /**
     * Disconnect device.
     */
    override fun disconnect() {
        logger.logBlock("Requested: disconnect"){
            indented {
                logMessage("Calling QPOSService.disconnectBT")
            }

        }
        // Disconnects Bluetooth only. The listener stays set, so init still refuses until finish
        // runs.
        qposService.disconnectBluetooth()
    }

    /**
     * Releases listener
     */
    override fun finish() {
        logger.logBlock("Requested: finish"){
            indented {
                logMessage("Clearing listener")
                logMessage("Calling QPOSService.initListener")
                grouped { logPrefixed("Listener:", "null") }
                logMessage("Calling QPOSService.setConext")
                grouped {logPrefixed("Context:", "null")}
            }
        }
        // Both the local listener and the service listener are cleared. init refuses while
        // qposService.getListener() returns non-null, and this is the only method in this class
        // that passes null to setListener.
        this.listener = null
        qposService.setListener(null)
    }

    /**
     * Sends current time to device.
     */
    override fun sendTime(terminalTime: String) {

        logger.logBlock("Requested: sendTime"){
            grouped { logMessage("Time: $terminalTime") }
            indented {
                logMessage("Calling QPOSService.sendTime")
                grouped { logPrefixed("Time:", terminalTime) }
            }

        }
        qposService.sendTime(terminalTime)
    }

    /**
     * Inits device. Callbacks are delivered through the handler given at construction.
     * @param listener Callback provider.
     * @throws AlreadyConnectedException if the service already has a listener.
     */
    override fun init(listener: PosDevice.Listener) {

        logger.logBlock("Requested: Init"){
            grouped { logMessage("Listener: $listener") }
        }
        // A second init, without finish in between, fails here before anything is changed, so the
        // first listener stays in place.
        if (qposService.getListener() != null){
            logger.indented { logMessage("Failing with AlreadyConnectedException") }
            throw AlreadyConnectedException()
        }

        // The listener is stored before the callback is registered, so a callback that arrives
        // right after initListener already finds it.
        this.listener = listener

        logger.indented {
            logMessage("Calling QPOSService.setContext")
            logMessage("Calling QPOSService.initListener")
            grouped {
                logPrefixed("Handler:", mHandler)
                logPrefixed("Callback:", callback)
            }
        }
        // setContext runs before initListener. Callbacks are then delivered through mHandler.
        qposService.setContext()
        qposService.initListener(mHandler, callback)
    }

    /**
     * Updates current emv libraries state.
     * @param operationType operation type
     * @param appTlv TLV hex data
     */
    override fun updateEmvAppByTlv(operationType: EMVDataOperation, appTlv: String) {
        logger.logBlock("Requested: updateEmvAPPByTlv"){
            grouped {
                logMessage("OperationType: $operationType")
                logValue("AppTLV:", appTlv )
            }

            indented {
                logMessage("Calling QPOSService.updateEmvAPPByTlv")
                grouped {
                    logValue("OperationType:", operationType)
                    logValue("AppTLV:", appTlv)
                }
            }
        }
        qposService.updateEmvAppByTlv(operationType, appTlv)
    }

    /**
     * Gets current update progress
     * @return Progress value reported by the device
     */
    override fun getUpdateProgress(): Int {
        // The progress is read before logging so the log can include the result. The value is
        // returned unchanged.
        val updateProgress = qposService.getUpdateProgress()
        logger.logBlock("Requested: getUpdateProgress"){

            indented {
                logMessage("Calling getUpdateProgress")
                logMessage("Result: $updateProgress")
            }
        }
        return updateProgress
    }

    /**
     * Starts card detection.
     * @param cardTradeMode Trade mode. Magstripe, nfc...
     * @param timeout Timeout value
     */
    override fun waitForCard(cardTradeMode: GardazoCardTradeMode, timeout: Int) {

        // Maps each domain trade mode to one SDK mode. SwipeTapInsert maps to the SDK's
        // NOTUP_DELAY variant of the swipe-tap-insert mode.
        val qposTradeMode = when (cardTradeMode) {
            GardazoCardTradeMode.SwipeTapInsert -> CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP_DELAY
            GardazoCardTradeMode.SwipeInsert -> CardTradeMode.SWIPE_INSERT_CARD
            GardazoCardTradeMode.Swipe -> CardTradeMode.ONLY_SWIPE_CARD
            GardazoCardTradeMode.Insert -> CardTradeMode.ONLY_INSERT_CARD
            GardazoCardTradeMode.Tap -> CardTradeMode.ONLY_TAP_CARD
            GardazoCardTradeMode.TapInsert -> CardTradeMode.TAP_INSERT_CARD
        }
        logger.logBlock("Requested: setCardTradeMode"){
            grouped {
                logMessage("Mode: $cardTradeMode")
                logMessage("Timeout: $timeout")
            }
            indented {
                logMessage("Calling QPOSService.setCardTradeMode")

                grouped { logPrefixed("Mode:", qposTradeMode) }
            }
            indented {
                logMessage("Calling QPOSService.doCheckCard")
                grouped { logPrefixed("Timeout:", timeout)}
            }
        }

        // The trade mode is set before doCheckCard starts detection. Nothing is returned; the card
        // outcome reaches the listener through the callback object.
        qposService.setCardTradeMode(qposTradeMode)
        qposService.doCheckCard(timeout)
    }

    /**
     * Requests pin input from device.
     * @param cardNo card number.
     * @param timeout Timeout value
     */
    override fun getPin(cardNo: String, timeout: Int) {
        logger.logBlock("Requested: getPin"){
            grouped {
                logMessage("CardNo: $cardNo")
                logMessage("Timeout: $timeout")
            }
            indented {
                logMessage("Calling QPOSService.getPin")
                grouped {
                    logValue("EncryptType:", 1)
                    logValue("KeyIndex:", 0)
                    logValue("MaxLength:", 6)
                    logValue("CardNo:", cardNo)
                    logValue("Data:", "[EMPTY_STRING]")
                    logValue("Timeout:", timeout)

                }

            }

        }

        // The fixed 1, 0 and 6 are the values the log above labels EncryptType, KeyIndex and
        // MaxLength. The on-screen prompt comes from qposPinTexts.displayName. The PIN block
        // itself comes back later through onReturnGetPinResult.
        qposService.getPin(1, 0, 6, qposPinTexts.displayName, cardNo, "", timeout)
    }

    /**
     * Starts Emv payment.
     */
    override fun startEmv() {
        logger.logBlock("Requested: startEmv"){
            indented {
                logMessage("Calling QPOSService.doEmvApp")
                grouped {logMessage("EmvOption: QPOSService.EmvOption.START") }
            }

        }
        qposService.doEmvApp(QPOSService.EmvOption.START)
    }

    /**
     * Not supported by this device; always throws.
     */
    override fun readCardInfo(): GardazoNfcResult {
        throw NotImplementedError("Not implemented by now in Qpos")
    }

    /**
     * Selects an Emv app.
     * @param index app index.
     */
    override fun selectEmvApp(index: Int) {
        logger.logBlock("Requested: selectEmvApp"){
            grouped { logPrefixed("Index:", index)}
            indented {
                logMessage("Calling QPOSService.selectEmvApp")
                grouped { logPrefixed("Index:", index) }
            }
        }
        // The index is passed straight to the SDK without a range check.
        qposService.selectEmvApp(index)
    }

    /**
     * Sends emv server response
     * @param tlv response tlv.
     */
    override fun sendOnlineResult(tlv: String) {
        logger.logBlock("Requested: sendOnlineResult"){
            grouped { logValue("Tlv:", tlv)}
            indented {
                logMessage("Calling QPOSService.sendGarviTraResult")
                grouped { logValue("Tlv:", tlv) }
            }
        }
        // The online response TLV is forwarded as raw hex without validation.
        qposService.sendGarviTraResult(tlv)
    }

    override fun isCardExist(timeout: Int): Boolean {
        logger.logBlock("Requested: isCardExist"){
            grouped { logMessage("Timeout: $timeout") }
            indented {
                logMessage("Calling QPOSService.isCardExist")
                grouped { logPrefixed("Timeout:", timeout) }
            }
        }
        // Unlike most methods here, this one returns the SDK answer directly instead of waiting
        // for a callback.
        return qposService.isCardExist(timeout)
    }

    override fun setFormatId(formatId: String) {
        logger.logBlock("Requested: setFormatId"){
            grouped { logMessage("FormatId: $formatId") }

            indented {
                logMessage("Calling QPOSService.setFormatId")
                grouped { logPrefixed("FormatId:", formatId) }
            }
        }

        qposService.setFormatId(formatId)
    }

    override fun setEmvServerConnected(isConnected: Boolean) {
        logger.logBlock("Requested: setEmvServerConnected"){
            grouped { logMessage("Connected: $isConnected")}
            indented {
                logMessage("Calling QPOSService.isServerConnected")
                grouped { logMessage("Connected: $isConnected")}
            }
        }
        // Forwards the server-connected flag. The log names the SDK method isServerConnected,
        // which is the call made here.
        qposService.isServerConnected(isConnected)
    }

    override fun updateEmvApp(operationType: EMVDataOperation, appTag: List<String>) {

        logger.logBlock("Requested: updateEmvAPP"){
            grouped {
                logMessage("OperationType: $operationType")
                logMessage("AppTag: $appTag")
            }

            indented {
                logMessage("Calling QPOSService.updateEmvAPP")
                grouped {
                    logPrefixed("OperationType:", operationType)
                    logPrefixed("AppTag:", appTag)
                }
            }
        }

        // The list is copied into a new java.util.ArrayList because the SDK method takes that
        // type. Later changes to the caller's list therefore do not reach the SDK call.
        qposService.updateEmvApp(operationType, ArrayList(appTag))
    }

    override fun connectBluetoothDevice(blueToothAddress: String) {
        logger.logBlock("Requested: connectBluetoothDevice"){
            grouped { logMessage("Address: $blueToothAddress" )}

            indented {
                logMessage("Calling QPOSService.clearBluetoothBuffer")
                logMessage("Calling QPOSService.connectBluetoothDevice")

                grouped { logPrefixed("Address:", blueToothAddress) }
            }
        }
        // Both calls run later on mHandler's thread, so this method returns before the connection
        // starts. The Bluetooth buffer is cleared before connecting; the 30 and 1 are passed to
        // the SDK unchanged.
        mHandler.post {
            qposService.clearBluetoothBuffer()
            qposService.connectBluetoothDevice(blueToothAddress, 30, 1)
        }
    }

    override fun getPosInfo() {
        logger.logBlock("Requested: getPosInfo"){
            indented {
                logMessage("Calling QPOSService.getQposInfo")
            }
        }
        // The info arrives later through onQposInfoResult, not as a return value.
        qposService.getQposInfo()
    }

    override fun setEmvFinalConfirm(isConfirmed: Boolean) {
        logger.logBlock("Requested: setEmvFinalConfirm"){
            grouped { logMessage("Confirmed: $isConfirmed") }

            indented {
                logMessage("Calling QPOSService.finalConfirm")
                grouped { logMessage("Confirmed: $isConfirmed") }
            }
        }
        // Answers the confirmation that onRequestFinalConfirm forwards to the listener as
        // onEmvRequestFinalConfirm.
        qposService.finalConfirm(isConfirmed)
    }

    /**
     * Sets payment amount.
     * @param money: Payment amount.
     * @param transactionType: Transaction type.
     */
    override fun setAmount(money: Money, transactionType: TransactionData) {

        // The when is an expression assigned to a val, so every TransactionData value must map to
        // an SDK TransactionType for this to compile.
        val qposType = when (transactionType) {
            TransactionData.Goods -> TransactionType.GOODS
            TransactionData.Services -> TransactionType.SERVICES
            TransactionData.Cash -> TransactionType.CASH
            TransactionData.Cashback -> TransactionType.CASHBACK
            TransactionData.Inquiry -> TransactionType.INQUIRY
            TransactionData.Transfer -> TransactionType.TRANSFER
            TransactionData.Admin -> TransactionType.ADMIN
            TransactionData.CashDeposit -> TransactionType.CASHDEPOSIT
            TransactionData.Payment -> TransactionType.PAYMENT
            TransactionData.PublicBankOfChinaLOG -> TransactionType.PBOCLOG
            TransactionData.Sale -> TransactionType.SALE
            TransactionData.Preuth -> TransactionType.PREAUTH
            TransactionData.ECQ_DesignatedLoad -> TransactionType.ECQ_DESIGNATED_LOAD
            TransactionData.ECQ_UndesignatedLoad -> TransactionType.ECQ_UNDESIGNATED_LOAD
            TransactionData.ECQ_CashLoad -> TransactionType.ECQ_CASH_LOAD
            TransactionData.ECQ_CashLoadVoid -> TransactionType.ECQ_CASH_LOAD_VOID
            TransactionData.ECQ_InquireLog -> TransactionType.ECQ_INQUIRE_LOG
            TransactionData.Refund -> TransactionType.REFUND
            TransactionData.UpdatePin -> TransactionType.UPDATE_PIN
        }

        // The device is told to show a decimal point only for currencies whose exponent is TWO.
        // Any other exponent gives false.
        val hasDecimals = (money.currency.exponent == Currency.Exponent.TWO)
        // formatAmount strips leading zeros with the regex ^0+(?!$), which never removes the last
        // character. For example "000150" becomes "150". For "0000" the greedy match backs off to
        // "000" because of the lookahead, leaving "0".
        val amount = formatAmount(money)
        logger.logBlock("Requested: setAmount"){
            grouped {
                logMessage("Amount: " + money.amount)
                logMessage("CurrencyCode: " + money.currency.numericCode)
                logMessage("TransactionType: " + transactionType)
            }
            indented {
                logMessage("Calling QPOSService.setAmount")
                grouped {
                    logValue("Amount:", amount)
                    logValue("Cashback amount:", 0)
                    logPrefixed("CurrencyCode:", money.currency.numericCode)
                    logPrefixed("TransactionType:", transactionType)

                }
                logMessage("Calling QPOSService.setAmountPoint")
                grouped { logPrefixed("Amount point:", hasDecimals)}
                logMessage("Calling QPOSService.setAmountIcon")
                grouped { logPrefixed("Amount icon:", money.currency.symbol)}
            }
        }

        // The decimal-point flag is sent before the amount, and the currency symbol after it. The
        // cashback amount is always sent as "0", and the currency goes to the SDK as its numeric
        // code.
        qposService.setAmountPoint(hasDecimals)
        qposService.setAmount(amount, "0", money.currency.numericCode, qposType)
        qposService.setAmountIcon(money.currency.symbol)
    }


    override fun getPosId() {
        logger.logBlock("Requested: getPosId"){
            indented { logMessage( "Calling QPOSService.getQposId")}
        }
        // The id arrives later through onQposIdResult, which forwards it to the listener's
        // onIdResult.
        qposService.getQposId()
    }

    /**
     * Convierte [money] a su representación en texto y quita los ceros a la izquierda.
     * @param money monto a procesar
     * @return monto formateado
     */
    private fun formatAmount(money: Money)
            : String = moneyConverter.format(money).replace(Regex("^0+(?!$)"), "")

}
