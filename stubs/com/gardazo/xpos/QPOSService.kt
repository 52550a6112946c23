// Stand-in for the QPOS reader's vendor SDK and the reader device behind it: the members, callbacks
// and enums that the app calls, acting as a QPOS Bluetooth reader ("MPOS…" in standin.Presented.devices)
// with the card in standin.Presented.card. Callbacks reach the listener on the Handler given to
// initListener (the app's main-looper Handler).
package com.gardazo.xpos

import standin.CardHex
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import standin.Presented
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap

/**
 * Every callback goes through deliver, which posts it to the Handler from initListener (or a
 * main-looper Handler made on first use), so it runs after the calling method returns and outside
 * the lock. setAmount or doCheckCard leads to detect, which reads Presented.card. If the card
 * kind's word (INSERT, TAP or SWIPE) is not in the trade mode's name, a delayed TIMEOUT ends the
 * trade. Otherwise a chip moves through step APP, TIME, SERVER, ONLINE and CONFIRM, and each
 * method acts only in its own step. The emvData built there or on a tap is what getICCTag and
 * getNFCBatchData read.
 */
class QPOSService private constructor() {

    enum class CommunicationMode { BLUETOOTH }

    enum class EMVDataOperation { update }

    enum class EmvOption { START }

    enum class CardTradeMode {
        SWIPE_TAP_INSERT_CARD_NOTUP_DELAY, SWIPE_INSERT_CARD, ONLY_SWIPE_CARD, ONLY_INSERT_CARD, ONLY_TAP_CARD,
        TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD
    }

    enum class DoTradeMode { COMMON, IS_DEBIT_OR_CREDIT }

    enum class BTCONNTYPE { AUTO }

    enum class TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE, PREAUTH,
        ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID, ECQ_INQUIRE_LOG, REFUND,
        UPDATE_PIN
    }

    enum class Display {
        TRY_ANOTHER_INTERFACE, PLEASE_WAIT, REMOVE_CARD, CLEAR_DISPLAY_MSG, PROCESSING, PIN_OK, TRANSACTION_TERMINATED,
        INPUT_PIN_ING, MAG_TO_ICC_TRADE, INPUT_OFFLINE_PIN_ONLY, INPUT_LAST_OFFLINE_PIN, CARD_REMOVED, MSR_DATA_READY,
        NOT_ALLOWED_LOW_TRADE, PlEASE_TAP_CARD_AGAIN
    }

    enum class DoTradeResult {
        NFC_DECLINED, NFC_OFFLINE, NFC_ONLINE, NO_RESPONSE, NONE, NOT_ICC, BAD_SWIPE, NO_UPDATE_WORK_KEY,
        TRY_ANOTHER_INTERFACE, CARD_NOT_SUPPORT, PLS_SEE_PHONE, MCR, ICC
    }

    enum class TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED, CARD_REMOVED,
        TRADE_LOG_FULL, TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED, CONTACTLESS_TRANSACTION_NOT_ALLOW, TRANS_TOKEN_INVALID,
        CARD_BLOCKED, APP_BLOCKED, MULTIPLE_CARDS
    }

    enum class UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_CMD_ERROR, UPDATE_SIGNATURE_ERROR, UPDATE_FRAME_LENGTH_ERROR,
        UPDATE_DATA_FORMAT_ERROR, UPDATE_WRITE_VALUE_ERROR, UPGRADE_NOT_FINISH, UPDATE_PACKET_LEN_ERROR, UPDATING,
        UPDATE_PACKET_VEFIRY_ERROR, USB_RECONNECTING, UPDATE_LOWPOWER
    }

    enum class Error {
        COMM_ERROR, CMD_NOT_AVAILABLE, CMD_TIMEOUT, TIMEOUT, DEVICE_RESET, INPUT_INVALID_FORMAT, DEVICE_BUSY, INPUT_INVALID
    }

    enum class FelicaStatusCode

    enum class FirmwareStatus

    enum class QposStatus

    /** The reader's callbacks; each does nothing unless the app overrides it. */
    interface QPOSServiceListener {
        fun onError(error: Error) {}
        fun onEmvICCExceptionData(s: String) {}
        fun onRequestDisplay(display: Display) {}
        fun onQposInfoResult(hashtable: Hashtable<String, String>) {}
        fun onRequestNoQposDetected() {}
        fun onRequestQposConnected() {}
        fun onRequestQposDisconnected() {}
        fun onRequestNoQposDetectedUnbond() {}
        fun onRequestFinalConfirm() {}
        fun onRequestSelectEmvApp(apps: ArrayList<String>) {}
        fun onReturnUpdateEMVResult(result: Boolean) {}
        fun onQposIdResult(posIdTable: Hashtable<String, String>) {}
        fun onUpdatePosFirmwareResult(updateInformationResult: UpdateInformationResult?) {}
        fun onReturnReversalData(tlv: String) {}
        fun onReturnGetPinResult(result: Hashtable<String, String>?) {}
        fun onReturnCustomConfigResult(isSuccess: Boolean, s: String) {}
        fun onRequestGarviTra(tlvString: String) {}
        fun onRequestIsServerConnected() {}
        fun onRequestTransactionResult(transactionResult: TransactionResult) {}
        fun onDoTradeResult(doTradeResult: DoTradeResult, hashtable: Hashtable<String, String>?) {}
        fun onRequestTime() {}
        fun onRequestSetPin() {}
        fun onRequestSetAmount() {}
        fun onRequestSignatureResult(bytes: ByteArray) {}
        fun onRequestUpdateKey(s: String) {}
        fun onRequestUpdateWorkKeyResult(p0: UpdateInformationResult?, p1: Hashtable<String, String>?) {}
        fun onSetPosBluConfig(p0: Boolean) {}
        fun onSetBuzzerStatusResult(p0: Boolean) {}
        fun onCbcMacResult(s: String) {}
        fun onGetSleepModeTime(s: String) {}
        fun onBluetoothBondTimeout() {}
        fun onFinishMifareCardResult(p0: Boolean) {}
        fun writeMifareULData(s: String) {}
        fun onDeviceFound(bluetoothDevice: BluetoothDevice) {}
        fun onVerifyMifareCardResult(p0: Boolean) {}
        fun getMifareFastReadData(hashtable: Hashtable<String, String>) {}
        fun onWriteMifareCardResult(p0: Boolean) {}
        fun onGetDevicePubKey(p0: Hashtable<String, String>?) {}
        fun onReturnGetPinInputResult(p0: Int) {}
        fun onQposUpdateDataWithKeyResult(p0: Boolean) {}
        fun onReturnGetEMVListResult(s: String) {}
        fun onReturnGetCustomEMVListResult(p0: MutableMap<String, String>?) {}
        fun onReturnSearchCardResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onQposRequestPinResult(p0: MutableList<String>?, p1: Int) {}
        fun onQposIsCardExist(p0: Boolean) {}
        fun onQposPinMapSyncResult(p0: Boolean, p1: Boolean) {}
        fun onQposRequestPinStartResult(p0: MutableList<String>?) {}
        fun onQposTestCommandResult(p0: Boolean, p1: String?) {}
        fun onQposKsnResult(hashtable: Hashtable<String, String>) {}
        fun onBluetoothBondFailed() {}
        fun onReturnReadCardResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onBatchReadMifareCardResult(s: String, hashtable: Hashtable<String, MutableList<String>>) {}
        fun onReturnGetQuickEmvResult(p0: Boolean) {}
        fun onBluetoothBoardStateResult(p0: Boolean) {}
        fun onReturnBatchSendAPDUResult(linkedHashMap: LinkedHashMap<Int, String>) {}
        fun onTradeCancelled() {}
        fun onEncryptData(p0: Hashtable<String, String>?) {}
        fun getMifareCardVersion(hashtable: Hashtable<String, String>) {}
        fun onReturnConverEncryptedBlockFormat(p0: String?) {}
        fun onRequestCalculateMac(s: String) {}
        fun onGetCardNoResult(s: String) {}
        fun transferMifareData(s: String) {}
        fun onBluetoothBonded() {}
        fun onReturnDownloadRsaPublicKey(hashMap: HashMap<String, String>) {}
        fun onReturnServerCertResult(p0: String?, p1: String?) {}
        fun onReturnMPUCardInfo(p0: Hashtable<String, String>?) {}
        fun onReturnDoInputCustomStr(p0: Boolean, p1: String?, p2: String?) {}
        fun onQposUpdateServerECCPublicKeyResult(p0: Boolean) {}
        fun onReturniccCashBack(hashtable: Hashtable<String, String>) {}
        fun onQposGetRealTimeSelfDestructStatus(p0: Boolean, p1: String?) {}
        fun onReturnRSAResult(s: String) {}
        fun onReturnDisplayQRCodeResult(p0: Boolean) {}
        fun onReturnPowerOnNFCResult(p0: Boolean, s: String, s1: String, p3: Int) {}
        fun onQposDoGetTradeLog(s: String, s1: String) {}
        fun onReturnSignature(p0: Boolean, p1: String?) {}
        fun onReturnDeviceSigningCertResult(p0: String?, p1: String?) {}
        fun onGetDeviceTestResult(p0: Boolean) {}
        fun onQposDoTradeLog(p0: Boolean) {}
        fun onReturnSetMasterKeyResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onReturnPowerOffNFCResult(p0: Boolean) {}
        fun onAddKey(p0: Boolean) {}
        fun onGetCardInfoResult(p0: Hashtable<String, String>?) {}
        fun onReturnRsaResult(p0: String?) {}
        fun onRequestGenerateTransportKey(p0: Hashtable<*, *>?) {}
        fun onGetKeyCheckValue(p0: Hashtable<String, String>?) {}
        fun onQposCertificateInfoResult(p0: MutableList<String>?) {}
        fun onQposGetDeviceECCPublicKeyResult(p0: String?) {}
        fun onRequestTransactionLog(s: String) {}
        fun onReturnPlayBuzzerByTypeResult(p0: Boolean) {}
        fun onQposDoGetTradeLogNum(s: String) {}
        fun onRequestSendTR31KeyResult(p0: Boolean) {}
        fun onGetShutDownTime(s: String) {}
        fun onReturnSetConnectedShutDownTimeResult(p0: Boolean) {}
        fun onSetParamsResult(p0: Boolean, hashtable: Hashtable<String, Any>) {}
        fun onReturnPowerOnIccResult(p0: Boolean, s: String, s1: String, p3: Int) {}
        fun getMifareReadData(hashtable: Hashtable<String, String>) {}
        fun onWriteBusinessCardResult(p0: Boolean) {}
        fun onRequestWaitingUser() {}
        fun onReturnSetAESResult(p0: Boolean, p1: String?) {}
        fun onRequestNFCBatchData(p0: TransactionResult?, p1: String?) {}
        fun onPinKey_TDES_Result(s: String) {}
        fun onRequestBatchData(tlvString: String) {}
        fun onReturnDeviceCertAndSignatureResult(p0: String?, p1: String?) {}
        fun onGetInputAmountResult(p0: Boolean, s: String) {}
        fun onSetManagementKey(p0: Boolean) {}
        fun onRequestDeviceScanFinished() {}
        fun onReturnApduResult(p0: Boolean, s: String, p2: Int) {}
        fun onReturnSpLogResult(p0: String?) {}
        fun onSetBuzzerTimeResult(p0: Boolean) {}
        fun onReturnStoreCertificatesResult(p0: Boolean) {}
        fun onQposTestResult(p0: Hashtable<String, String>?) {}
        fun onWriteGasCardResult(p0: Boolean) {}
        fun onConfirmAmountResult(p0: Boolean) {}
        fun onQposDoSetRsaPublicKey(p0: Boolean) {}
        fun onReturnSetSleepTimeResult(p0: Boolean) {}
        fun verifyMifareULData(hashtable: Hashtable<String, String>) {}
        fun onReturnUpdateIPEKResult(p0: Boolean) {}
        fun onSetBuzzerResult(p0: Boolean) {}
        fun onRequestDevice() {}
        fun onReturnSendApduFelicaResult(p0: FelicaStatusCode?, p1: String?, p2: String?) {}
        fun onReturnDeviceCSRResult(p0: String?) {}
        fun onReturnGetKeyBoardInputResult(p0: String?) {}
        fun onReturnOperateLEDByTypeResult(p0: Boolean) {}
        fun onBluetoothBonding() {}
        fun onReturnPowerOnFelicaResult(p0: FelicaStatusCode?) {}
        fun onReturPosSelfDestructRecords(p0: Boolean, p1: String?) {}
        fun onReturnCheckCardResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onReturnPowerOffFelicaResult(p0: FelicaStatusCode?) {}
        fun onReturnPowerOnCardResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onReturnAESTransmissonKeyResult(p0: Boolean, p1: String?) {}
        fun onSetVendorIDResult(p0: Boolean, p1: Hashtable<String, Any>?) {}
        fun onReturnUpdateKeyByTR_31Result(p0: Boolean) {}
        fun onQposTestSelfCommandResult(p0: Boolean, p1: String?) {}
        fun onReturnUpdateEMVRIDResult(p0: Boolean) {}
        fun onWaitingforData(s: String) {}
        fun onQposIsCardExistInGarviTra(p0: Boolean) {}
        fun onSearchMifareCardResult(hashtable: Hashtable<String, String>) {}
        fun onQposGetLEDColorResult(p0: String?) {}
        fun onUpdateMasterKeyResult(p0: Boolean, hashtable: Hashtable<String, String>) {}
        fun onOperateMifareCardResult(hashtable: Hashtable<String, String>) {}
        fun onQposInitModeResult(p0: Boolean) {}
        fun onBatchWriteMifareCardResult(s: String, hashtable: Hashtable<String, MutableList<String>>) {}
        fun onD20StatusResult(p0: String?) {}
        fun onGetBuzzerStatusResult(s: String) {}
        fun onGetPosComm(p0: Int, s: String, s1: String) {}
        fun onLcdShowCustomDisplay(p0: Boolean) {}
        fun onQposGenerateSessionKeysResult(hashtable: Hashtable<String, String>) {}
        fun onQposSetLEDColorResult(p0: Boolean) {}
        fun onReadBusinessCardResult(p0: Boolean, s: String) {}
        fun onReadGasCardResult(p0: Boolean, p1: String?) {}
        fun onReadMifareCardResult(p0: Hashtable<String, String>?) {}
        fun onRetuenGetTR31Token(p0: String?) {}
        fun onReturnAnalyseDigEnvelop(p0: String?) {}
        fun onReturnD20SleepTimeResult(p0: Boolean) {}
        fun onReturnGetConnectedShutDownTimeResult(p0: String?) {}
        fun onReturnNFCApduResult(p0: Boolean, s: String, p2: Int) {}
        fun onReturnPosFirmwareUpdateProgressResult(p0: Int) {}
        fun onReturnPowerOffCardResult(p0: Boolean, p1: Hashtable<String, String>?) {}
        fun onReturnPowerOffIccResult(p0: Boolean) {}
        fun onReturnSignatureAndCertificatesResult(p0: String?, p1: String?, p2: String?) {}
        fun onReturnSyncVersionInfo(p0: FirmwareStatus?, p1: String?, p2: QposStatus?) {}
        fun onSetCustomLogoDisplay(p0: Boolean) {}
        fun onSetSleepModeTime(p0: Boolean) {}
        fun onRequestUpdateWorkKeyResult(updateInformationResult: UpdateInformationResult) {}
    }

    companion object {
        /** A reader link for the mode (Bluetooth); the app keeps one per container. */
        @JvmStatic
        fun getInstance(mode: CommunicationMode): QPOSService = QPOSService()

        private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        /** Tags the app reads apart with getICCTag, so the online data and the batch data leave them out. */
        private val CHIP_ICC_TAGS = setOf("50", "5F20", "9F26")
        private val NFC_ICC_TAGS = setOf("50", "5F20", "9F12", "9F34", "4F", "84", "9F6E", "9F1E")

        /** Where a card of each kind goes in: the word of the trade modes that take it. */
        private val ENTRY = mapOf("chip" to "INSERT", "contactless" to "TAP", "swipe" to "SWIPE")
    }

    /** What the reader waits for from the app. */
    private enum class Step { AMOUNT, APP, TIME, SERVER, ONLINE, CONFIRM }

    var listener: QPOSServiceListener? = null
    private var handler: Handler? = null
    private var context: Context? = null

    // The reader: the link, its terminal data (updateEmvAPP rows, per-AID CVM limits) and counters.
    private var posId: String? = null
    private val terminal = HashMap<String, String>()
    private val aidCvmLimits = HashMap<String, String>()
    private var formatId = "0000"
    private var ksnCounter = 0
    private val atcs = HashMap<String, Int>()

    // The trade under way.
    private var tradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP_DELAY
    private var amount: String? = null
    private var cashback = "0"
    private var currency = "0"
    private var transactionType = TransactionType.GOODS
    private var time: String? = null
    private var step: Step? = null
    private var checkTimeout = 0
    private var waiting: Runnable? = null
    private var card: QposCard? = null
    private var app: Pair<String, String>? = null
    private var inserted = false
    private var emvData = LinkedHashMap<String, String>()
    private var arc: String? = null

    fun setConext(context: Context?) {
        this.context = context
    }

    fun initListener(handler: Handler, listener: QPOSServiceListener) {
        this.handler = handler
        this.listener = listener
    }

    /** Nothing is left on the link between two connections. */
    fun clearBluetoothBuffer() {}

    /** Connects to the QPOS reader in reach at [address]; no QPOS reader there: onRequestNoQposDetected. */
    @Synchronized
    fun connectBluetoothDevice(auto: Boolean, timeout: Int, retry: Int, address: String) {
        val device = Presented.devices.firstOrNull { it.getOrNull(1).equals(address, ignoreCase = true) }
        if (device == null || !device[0].startsWith("MPOS")) {
            deliver { onRequestNoQposDetected() }
            return
        }
        posId = address.filter { it.isLetterOrDigit() }.uppercase()
        deliver { onRequestQposConnected() }
    }

    @Synchronized
    fun disconnectBT() {
        if (posId == null) return
        posId = null
        endTrade()
        deliver { onRequestQposDisconnected() }
    }

    /** Stops what the reader is doing; it reports the reset as DEVICE_RESET. */
    @Synchronized
    fun resetPosStatus() {
        endTrade()
        inserted = false
        deliver { onError(Error.DEVICE_RESET) }
    }

    @Synchronized
    fun getQposId() {
        val id = Hashtable(mapOf("posId" to posId.orEmpty()))
        deliver { onQposIdResult(id) }
    }

    /** The reader's versions (bootloader above 4.0.0) and battery. */
    fun getQposInfo() {
        val info = Hashtable(
            mapOf(
                "firmwareVersion" to "3.2.0", "hardwareVersion" to "1.1.0", "bootloaderVersion" to "4.1.0",
                "batteryPercentage" to "100%", "isCharging" to "false"
            )
        )
        deliver { onQposInfoResult(info) }
    }

    /** No firmware update runs on this reader. */
    fun getUpdateProgress(): Int = 0

    /** PIN format: "0020" fixed-key 3DES (no KSN), else DUKPT. */
    @Synchronized
    fun setFormatId(formatId: String) {
        this.formatId = formatId
    }

    /** Terminal data rows, each a tag and its value. */
    @Synchronized
    fun updateEmvAPP(operation: EMVDataOperation, rows: ArrayList<String>) {
        val ok = runCatching {
            rows.filter { it.isNotEmpty() }.map { CardHex.tagAt(it, 0).let { tag -> tag to it.substring(tag.length) } }
                .onEach { (_, value) -> require(value.length % 2 == 0); value.toBigInteger(16) }
        }.onSuccess { terminal.putAll(it) }.isSuccess
        deliver { onReturnUpdateEMVResult(ok) }
    }

    /** One application's data: its AID (9F06) and its contactless CVM limit (the last value). */
    @Synchronized
    fun updateEmvAPPByTlv(operation: EMVDataOperation, tlv: String) {
        val ok = runCatching { CardHex.parseTlv(tlv) }
            .onSuccess { data -> data.toMap()["9F06"]?.let { aidCvmLimits[it] = data.last().second } }.isSuccess
        deliver { onReturnUpdateEMVResult(ok) }
    }

    /** Only the reader's display shows the decimal point; the card gets the amount's digits. */
    fun setAmountPoint(point: Boolean) {}

    @Synchronized
    fun setAmount(amount: String, cashbackAmount: String, currencyCode: String, transactionType: TransactionType) {
        this.amount = amount
        this.cashback = cashbackAmount
        this.currency = currencyCode
        this.transactionType = transactionType
        if (step == Step.AMOUNT) detect()
    }

    /** Only the reader's display shows the currency symbol. */
    fun setAmountIcon(amountIcon: String) {}

    @Synchronized
    fun setCardTradeMode(cardTradeMode: CardTradeMode) {
        tradeMode = cardTradeMode
    }

    /** Waits up to [timeout] s for the card; asks for the amount first when the trade has none. */
    @Synchronized
    fun doCheckCard(timeout: Int) {
        stopWaiting()
        checkTimeout = timeout
        if (amount == null) {
            step = Step.AMOUNT
            deliver { onRequestSetAmount() }
        } else {
            detect()
        }
    }

    @Synchronized
    fun isCardExist(timeout: Int): Boolean = inserted

    /** The inserted card's EMV steps: application choice, time, server link, PIN, online request. */
    @Synchronized
    fun doEmvApp(option: EmvOption) {
        val card = card.takeIf { inserted } ?: return finish(TransactionResult.NOT_ICC)
        when {
            card.apps.isEmpty() -> finish(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS)
            card.apps.size > 1 -> {
                step = Step.APP
                val labels = ArrayList(card.apps.map { it.second })
                deliver { onRequestSelectEmvApp(labels) }
            }
            else -> chooseApp(card.apps[0])
        }
    }

    @Synchronized
    fun selectEmvApp(index: Int) {
        if (step != Step.APP) return
        card!!.apps.getOrNull(index)?.let { chooseApp(it) } ?: finish(TransactionResult.SELECT_APP_FAIL)
    }

    @Synchronized
    fun sendTime(terminalTime: String) {
        time = terminalTime
        if (step != Step.TIME) return
        step = Step.SERVER
        deliver { onRequestIsServerConnected() }
    }

    /** Without a server the card declines offline; with one the PIN is typed and the request goes online. */
    @Synchronized
    fun isServerConnected(connected: Boolean) {
        if (step != Step.SERVER) return
        if (!connected) return finish(TransactionResult.DECLINED)
        val card = card!!
        if (card.pin.isNotEmpty()) deliver { onRequestDisplay(Display.INPUT_PIN_ING) }
        emvData = emvData(card, app!!, card.pin.isNotEmpty())
        if (card.pin.isNotEmpty()) pinData(card).let { (block, ksn) ->
            emvData["95"] = "0000040000"
            emvData["C7"] = block
            emvData["C1"] = ksn
        }
        step = Step.ONLINE
        val online = emvData.filterKeys { it !in CHIP_ICC_TAGS }.map { (t, v) -> CardHex.tlv(t, v) }.joinToString("")
        deliver { onRequestGarviTra(online) }
    }

    /** The online answer; its 8A (text) is what the card is told. Out of the online step it ends the EMV steps. */
    @Synchronized
    fun sendGarviTraResult(tlv: String) {
        when (step) {
            Step.ONLINE -> {
                arc = runCatching { CardHex.parseTlv(tlv).toMap()["8A"] }.getOrNull()
                    ?.chunked(2)?.map { it.toInt(16).toChar() }?.joinToString("")
                step = Step.CONFIRM
                deliver { onRequestFinalConfirm() }
            }
            Step.APP, Step.TIME, Step.SERVER -> finish(TransactionResult.TERMINATED)
            else -> Unit
        }
    }

    /** Approved when confirmed and the answer's 8A is "00" (the card's TC), else declined (AAC). */
    @Synchronized
    fun finalConfirm(confirmed: Boolean) {
        if (step != Step.CONFIRM) return
        val approved = confirmed && arc == "00"
        emvData["9F27"] = if (approved) "40" else "00"
        emvData["9F26"] = CardHex.hex(CardHex.sha(emvData["9F27"], emvData["9F26"], arc)).take(16)
        finish(if (approved) TransactionResult.APPROVED else TransactionResult.DECLINED)
    }

    /** The PIN typed for the card read last: its block and KSN. */
    @Synchronized
    fun getPin(encryptType: Int, keyIndex: Int, maxLen: Int, typeFace: String, cardNo: String, data: String, timeout: Int) {
        val card = card ?: QposCard(mapOf("pan" to cardNo.filter { it.isDigit() }))
        val result = Hashtable<String, String>()
        if (card.pin.isNotEmpty()) pinData(card).let { (block, ksn) -> result["pinBlock"] = block; result["pinKsn"] = ksn }
        deliver { onReturnGetPinResult(result) }
    }

    /** The card data of the last read under the given tags ("tlv"). */
    @Synchronized
    fun getICCTag(cardType: Int, tagCount: Int, tags: String): Hashtable<String, String> =
        Hashtable(mapOf("tlv" to CardHex.tags(tags).mapNotNull { t -> emvData[t]?.let { CardHex.tlv(t, it) } }.joinToString("")))

    /** The contactless card data of the last read ("tlv"). */
    @Synchronized
    fun getNFCBatchData(): Hashtable<String, String> =
        Hashtable(mapOf("tlv" to emvData.filterKeys { it !in NFC_ICC_TAGS }.map { (t, v) -> CardHex.tlv(t, v) }.joinToString("")))

    // region Hooks of the SDK's link classes (Vpos, GetMifareCard): LEDs, flags, Mifare results

    /** The reader's four LEDs. */
    class LedController {
        val leds = BooleanArray(4)

        fun setFirstLed(on: Boolean) { leds[0] = on }
        fun setSecondLed(on: Boolean) { leds[1] = on }
        fun setThirdLed(on: Boolean) { leds[2] = on }
        fun setFourthLed(on: Boolean) { leds[3] = on }
        fun setAllLeds(on: Boolean) = leds.fill(on)
    }

    private val ledController = LedController()

    fun getLedController(): LedController = ledController

    fun playBeep(millis: Int) {}

    /** Nothing asks a link wait to quit here. */
    fun isQuitRequested(): Boolean = false

    var isAutoOnline = false

    /** No USB link to reconnect. */
    fun reconnectUsb() {}

    fun onUpgradeProgress(progress: Int) = deliver { onReturnPosFirmwareUpdateProgressResult(progress) }

    /** A link response goes on when it is the reader's data answer (command 0x24). */
    fun checkResponse(response: NfcResponse?): Boolean = response?.code == 0x24

    fun onError(error: Error) = deliver { onError(error) }

    // The Mifare card operation: block address (hex), data, value-block mode, transmit length.
    var blockAddr = "00"
    var mifareData = ""
    var isValueBlockMode = false
    var transmitLength = 0
    var waitTime = 0

    // Mifare results reach the listener; a failed operation (null result) reports nothing.
    fun onPollCardResult(result: Hashtable<String, String>?) = result?.let { deliver { onSearchMifareCardResult(it) } }
    fun onHaltCardResult(ok: Boolean) = deliver { onFinishMifareCardResult(ok) }
    fun onAuthenticateResult(ok: Boolean) = deliver { onVerifyMifareCardResult(ok) }
    fun onReadBlockResult(result: Hashtable<String, String>?) = deliver { onReadMifareCardResult(result) }
    fun onWriteBlockResult(ok: Boolean) = deliver { onWriteMifareCardResult(ok) }
    fun onOperateValueBlockResult(result: Hashtable<String, String>?) = result?.let { deliver { onOperateMifareCardResult(it) } }
    fun onGetCardVersionResult(result: Hashtable<String, String>?) = result?.let { deliver { getMifareCardVersion(it) } }
    fun onReadCardDataResult(result: Hashtable<String, String>?) = result?.let { deliver { getMifareReadData(it) } }
    fun onReadRangeResult(result: Hashtable<String, String>?) = result?.let { deliver { getMifareFastReadData(it) } }
    fun onWriteCardDataResult(address: String?) = address?.let { deliver { writeMifareULData(it) } }
    fun onAuthPackResult(result: Hashtable<String, String>?) = result?.let { deliver { verifyMifareULData(it) } }
    fun onTransmitResult(result: String?) = result?.let { deliver { transferMifareData(it) } }
    fun onBatchReadResult(status: String?, content: Hashtable<String, MutableList<String>>?) =
        content?.let { deliver { onBatchReadMifareCardResult(status.orEmpty(), it) } }
    fun onBatchWriteResult(status: String?, content: Hashtable<String, MutableList<String>>?) =
        content?.let { deliver { onBatchWriteMifareCardResult(status.orEmpty(), it) } }

    // endregion

    // region The reader device

    private fun link(): Handler = handler ?: Handler(Looper.getMainLooper()).also { handler = it }

    private fun deliver(callback: QPOSServiceListener.() -> Unit) {
        link().post { listener?.callback() }
    }

    /** Takes the presented card when the trade mode takes its kind; otherwise no card comes before the timeout. */
    private fun detect() {
        step = null
        val card = QposCard(Presented.card)
        if (ENTRY[card.kind]?.let { tradeMode.name.contains(it) } != true) {
            val timeout = Runnable { synchronized(this) { endTrade(); deliver { onError(Error.TIMEOUT) } } }
            waiting = timeout
            link().postDelayed(timeout, checkTimeout * 1000L)
            return
        }
        this.card = card
        emvData = LinkedHashMap()
        when (card.kind) {
            "chip" -> {
                inserted = true
                deliver { onDoTradeResult(DoTradeResult.ICC, null) }
            }
            "contactless" -> {
                val app = card.apps.firstOrNull()
                val table = Hashtable(
                    mapOf("maskedPAN" to card.maskedPan, "cardholderName" to card.name, "serviceCode" to card.serviceCode,
                        "expiryDate" to card.expiry)
                )
                if (app != null) {
                    val limit = (aidCvmLimits[app.first] ?: terminal["DF21"])?.toBigInteger()
                    emvData = emvData(card, app, limit != null && digits(amount, 12).toBigInteger() > limit)
                }
                endTrade()
                deliver { onDoTradeResult(if (app == null) DoTradeResult.CARD_NOT_SUPPORT else DoTradeResult.NFC_ONLINE, table) }
            }
            else -> {
                val ksn = ksn("track")
                val table = Hashtable(
                    mapOf("maskedPAN" to card.maskedPan, "cardholderName" to card.name, "serviceCode" to card.serviceCode,
                        "expiryDate" to card.expiry, "encTrack1" to CardHex.encrypt(CardHex.asciiHex(card.track1), ksn),
                        "encTrack2" to CardHex.encrypt(card.track2, ksn), "trackksn" to ksn)
                )
                endTrade()
                deliver { onDoTradeResult(DoTradeResult.MCR, table) }
            }
        }
    }

    private fun chooseApp(app: Pair<String, String>) {
        this.app = app
        step = Step.TIME
        deliver { onRequestTime() }
    }

    private fun finish(result: TransactionResult) {
        endTrade()
        inserted = false
        deliver { onRequestTransactionResult(result) }
    }

    private fun stopWaiting() {
        waiting?.let { link().removeCallbacks(it) }
        waiting = null
        step = null
    }

    /** The trade is over: the reader waits for nothing and needs a new amount and time for the next one. */
    private fun endTrade() {
        stopWaiting()
        amount = null
        time = null
    }

    /** A KSN of this reader's key set for [use], its counter moving on with each use. */
    private fun ksn(use: String) = "FFFF" + CardHex.hex(CardHex.sha(posId, use)).take(11) + "%05X".format(++ksnCounter)

    /** The PIN block and its KSN; a fixed 3DES key ("0020") has no KSN (all zeros). */
    private fun pinData(card: QposCard): Pair<String, String> {
        val ksn = if (formatId == "0020") "0".repeat(20) else ksn("pin")
        return CardHex.encrypt(card.pinBlock(card.pin), ksn) to ksn
    }

    private fun digits(value: String?, length: Int) = value.orEmpty().filter { it.isDigit() }.padStart(length, '0')

    /** The card's EMV data for [app] and the trade's amount; [pin]: its CVM is the online PIN. */
    private fun emvData(card: QposCard, app: Pair<String, String>, pin: Boolean): LinkedHashMap<String, String> {
        val now = time ?: LocalDateTime.now().format(TIME_FORMAT)
        val amount = digits(amount, 12)
        val atc = "%04X".format(atcs.merge(card.pan, 1, Int::plus))
        val unpredictable = CardHex.hex(CardHex.sha(card.pan, amount, now, atc)).take(8)
        val ksn = ksn("track")
        val data = linkedMapOf(
            "4F" to app.first, "50" to CardHex.asciiHex(app.second), "84" to app.first, "5A" to CardHex.padF(card.pan),
            "57" to card.track2, "5F20" to CardHex.asciiHex(card.name), "5F24" to card.expiryDate,
            "5F30" to "0" + card.serviceCode, "9F02" to amount, "9F03" to digits(cashback, 12),
            "5F2A" to digits(currency, 4), "9A" to now.substring(2, 8), "9F21" to now.substring(8, 14),
            "9C" to if (transactionType == TransactionType.REFUND) "20" else "00", "9F36" to atc,
            "9F37" to unpredictable, "95" to "0000000000",
            "9F34" to if (pin) "420300" else "1F0302", "9F27" to "80",
            "9F1E" to CardHex.asciiHex(posId.orEmpty().take(8)), "C4" to card.maskedPanF, "C0" to ksn,
            "C2" to CardHex.encrypt(card.track2, ksn)
        )
        terminal["9F1A"]?.let { data["9F1A"] = it }
        terminal["9F33"]?.let { data["9F33"] = it }
        data["9F26"] = CardHex.hex(CardHex.sha(card.pan, card.expiry, amount, data["5F2A"], data["9A"], unpredictable, atc)).take(16)
        return data
    }

    // endregion
}
