/*
 * Implements the card reader service's listener so that each listener callback it overrides writes
 * one fixed "ignored" line to a shared log context and does nothing else. The class is open and
 * each callback is a one-expression method, so a subclass can replace only the callbacks it acts
 * on and inherit the logging for the rest. The log context is the only state it holds, and no
 * callback changes it here, so the order and number of calls have no effect beyond the lines they
 * log. No log message includes any argument value; each line names only the callback.
 */
package app.pos.listener

import android.bluetooth.BluetoothDevice
import app.logging.BufferedLogContext
import com.gardazo.xpos.QPOSService
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap

/**
 * The constructor takes the log context and stores it in the field below, and nothing else is
 * stored. In Kotlin an override member stays open unless it is marked final, so a subclass of this
 * open class may override any single callback and keep this logging default for all the others.
 */
internal open class IgnoredCallbackLogger(LOG_CONTEXT: BufferedLogContext) : QPOSService.QPOSServiceListener {

    @JvmField
    val logContext: BufferedLogContext = LOG_CONTEXT

    /**
     * Every callback below has the same shape: an expression body that passes one constant string
     * to logContext.log and returns whatever log returns. Because the return type is inferred from
     * log, it must fit the return type the listener method declares, and changing log's return
     * type would stop these overrides from compiling.
     */
    override fun onRequestSetPin() = logContext.log("Received (Ignored): onRequestSetPin")
    /**
     * Parameters written without ? (bytes here) are non-null in Kotlin. By default the compiler
     * adds a null check on entry to such public methods, so if the service passes null the call
     * throws NullPointerException before anything is logged. Nullable parameters such as p0 and p1
     * accept null and are ignored in the same way.
     */
    override fun onRequestSignatureResult(bytes: ByteArray) = logContext.log("Received (Ignored): onRequestSignatureResult")
    override fun onRequestUpdateKey(s: String) = logContext.log("Received (Ignored): onRequestUpdateKey")
    /**
     * This two-argument overload and the one-argument onRequestUpdateWorkKeyResult at the end of
     * the class log identical text. The log alone therefore cannot tell which of the two was
     * called.
     */
    override fun onRequestUpdateWorkKeyResult(p0: QPOSService.UpdateInformationResult?, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onRequestUpdateWorkKeyResult")
    override fun onSetPosBluConfig(p0: Boolean) = logContext.log("Received (Ignored): onSetPosBluConfig")
    override fun onSetBuzzerStatusResult(p0: Boolean) = logContext.log("Received (Ignored): onSetBuzzerStatusResult")
    override fun onCbcMacResult(s: String) = logContext.log("Received (Ignored): onCbcMacResult")
    override fun onGetSleepModeTime(s: String) = logContext.log("Received (Ignored): onGetSleepModeTime")
    override fun onBluetoothBondTimeout() = logContext.log("Received (Ignored): onBluetoothBondTimeout")
    override fun onFinishMifareCardResult(p0: Boolean) = logContext.log("Received (Ignored): onFinishMifareCardResult")
    override fun writeMifareULData(s: String) = logContext.log("Received (Ignored): writeMifareULData")
    /**
     * The device argument is not inspected, so a found device leaves only the callback name in the
     * log. A subclass that needs the device has to override this method.
     */
    override fun onDeviceFound(bluetoothDevice: BluetoothDevice) = logContext.log("Received (Ignored): onDeviceFound")
    override fun onVerifyMifareCardResult(p0: Boolean) = logContext.log("Received (Ignored): onVerifyMifareCardResult")
    override fun getMifareFastReadData(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): getMifareFastReadData")
    override fun onWriteMifareCardResult(p0: Boolean) = logContext.log("Received (Ignored): onWriteMifareCardResult")
    override fun onGetDevicePubKey(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onGetDevicePubKey")
    override fun onReturnGetPinInputResult(p0: Int) = logContext.log("Received (Ignored): onReturnGetPinInputResult")
    override fun onQposUpdateDataWithKeyResult(p0: Boolean) = logContext.log("Received (Ignored): onQposUpdateDataWithKeyResult")
    override fun onReturnGetEMVListResult(s: String) = logContext.log("Received (Ignored): onReturnGetEMVListResult")
    override fun onReturnGetCustomEMVListResult(p0: MutableMap<String, String>?) = logContext.log("Received (Ignored): onReturnGetCustomEMVListResult")
    /**
     * Both the flag and the table are dropped. The line is the same whether p0 is true or false,
     * and whether p1 is null or filled.
     */
    override fun onReturnSearchCardResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnSearchCardResult")
    /**
     * The list and the count are discarded unread. Neither a null list nor an empty one changes
     * what is logged.
     */
    override fun onQposRequestPinResult(p0: MutableList<String>?, p1: Int) = logContext.log("Received (Ignored): onQposRequestPinResult")
    override fun onQposIsCardExist(p0: Boolean) = logContext.log("Received (Ignored): onQposIsCardExist")
    override fun onQposPinMapSyncResult(p0: Boolean, p1: Boolean) = logContext.log("Received (Ignored): onQposPinMapSyncResult")
    override fun onQposRequestPinStartResult(p0: MutableList<String>?) = logContext.log("Received (Ignored): onQposRequestPinStartResult")
    override fun onQposTestCommandResult(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onQposTestCommandResult")
    override fun onQposKsnResult(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onQposKsnResult")
    override fun onBluetoothBondFailed() = logContext.log("Received (Ignored): onBluetoothBondFailed")
    override fun onReturnReadCardResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnReadCardResult")
    /**
     * The nested table of lists is neither read nor copied, and because it is non-null, the entry
     * check described above applies to it.
     */
    override fun onBatchReadMifareCardResult(s: String, hashtable: Hashtable<String, MutableList<String>>) = logContext.log("Received (Ignored): onBatchReadMifareCardResult")
    override fun onReturnGetQuickEmvResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnGetQuickEmvResult")
    override fun onBluetoothBoardStateResult(p0: Boolean) = logContext.log("Received (Ignored): onBluetoothBoardStateResult")
    /**
     * The map of Int keys to strings is ignored, so its size and order have no effect here.
     */
    override fun onReturnBatchSendAPDUResult(linkedHashMap: LinkedHashMap<Int, String>) = logContext.log("Received (Ignored): onReturnBatchSendAPDUResult")
    /**
     * A cancellation reaches only the log. No flag or state in this class changes, so nothing here
     * records that the trade ended.
     */
    override fun onTradeCancelled() = logContext.log("Received (Ignored): onTradeCancelled")
    override fun onEncryptData(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onEncryptData")
    override fun getMifareCardVersion(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): getMifareCardVersion")
    override fun onReturnConverEncryptedBlockFormat(p0: String?) = logContext.log("Received (Ignored): onReturnConverEncryptedBlockFormat")
    override fun onRequestCalculateMac(s: String) = logContext.log("Received (Ignored): onRequestCalculateMac")
    override fun onGetCardNoResult(s: String) = logContext.log("Received (Ignored): onGetCardNoResult")
    override fun transferMifareData(s: String) = logContext.log("Received (Ignored): transferMifareData")
    override fun onBluetoothBonded() = logContext.log("Received (Ignored): onBluetoothBonded")
    /**
     * hashMap is declared with java.util.HashMap, the same class that Kotlin's HashMap type alias
     * names, so the signature matches the listener either way.
     */
    override fun onReturnDownloadRsaPublicKey(hashMap: HashMap<String, String>) = logContext.log("Received (Ignored): onReturnDownloadRsaPublicKey")
    override fun onReturnServerCertResult(p0: String?, p1: String?) = logContext.log("Received (Ignored): onReturnServerCertResult")
    override fun onReturnMPUCardInfo(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnMPUCardInfo")
    /**
     * This message does not follow the usual format: there is no space between "Received" and
     * "(Ignored)", and the parameter list is appended. A search for "Received (Ignored):
     * onReturnDoInputCustomStr" will therefore not find it.
     */
    override fun onReturnDoInputCustomStr(p0: Boolean, p1: String?, p2: String?) = logContext.log("Received(Ignored): onReturnDoInputCustomStr(p0: Boolean, p1: String?, p2: String?)")
    override fun onQposUpdateServerECCPublicKeyResult(p0: Boolean) = logContext.log("Received (Ignored): onQposUpdateServerECCPublicKeyResult")
    override fun onReturniccCashBack(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onReturniccCashBack")
    override fun onQposGetRealTimeSelfDestructStatus(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onQposGetRealTimeSelfDestructStatus")
    override fun onReturnRSAResult(s: String) = logContext.log("Received (Ignored): onReturnRSAResult")
    override fun onReturnDisplayQRCodeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnDisplayQRCodeResult")
    /**
     * All four values are discarded, including the Int in p3. The two non-null strings still get
     * the entry null check.
     */
    override fun onReturnPowerOnNFCResult(p0: Boolean, s: String, s1: String, p3: Int) = logContext.log("Received (Ignored): onReturnPowerOnNFCResult")
    override fun onQposDoGetTradeLog(s: String, s1: String) = logContext.log("Received (Ignored): onQposDoGetTradeLog")
    override fun onReturnSignature(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onReturnSignature")
    override fun onReturnDeviceSigningCertResult(p0: String?, p1: String?) = logContext.log("Received (Ignored): onReturnDeviceSigningCertResult")
    override fun onGetDeviceTestResult(p0: Boolean) = logContext.log("Received (Ignored): onGetDeviceTestResult")
    override fun onQposDoTradeLog(p0: Boolean) = logContext.log("Received (Ignored): onQposDoTradeLog")
    override fun onReturnSetMasterKeyResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnSetMasterKeyResult")
    override fun onReturnPowerOffNFCResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnPowerOffNFCResult")
    override fun onAddKey(p0: Boolean) = logContext.log("Received (Ignored): onAddKey")
    override fun onGetCardInfoResult(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onGetCardInfoResult")
    override fun onReturnRsaResult(p0: String?) = logContext.log("Received (Ignored): onReturnRsaResult")
    /**
     * Hashtable<*, *> is a star projection, so this signature accepts a table of any key and value
     * types, and the body never touches it. Like onReturnDoInputCustomStr, this message has no
     * space before "(Ignored)" and includes the parameter list.
     */
    override fun onRequestGenerateTransportKey(p0: Hashtable<*, *>?) = logContext.log("Received(Ignored): onRequestGenerateTransportKey(p0: Hashtable<*, *>?)")
    override fun onGetKeyCheckValue(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onGetKeyCheckValue")
    override fun onQposCertificateInfoResult(p0: MutableList<String>?) = logContext.log("Received (Ignored): onQposCertificateInfoResult")
    override fun onQposGetDeviceECCPublicKeyResult(p0: String?) = logContext.log("Received (Ignored): onQposGetDeviceECCPublicKeyResult")
    override fun onRequestTransactionLog(s: String) = logContext.log("Received (Ignored): onRequestTransactionLog")
    override fun onReturnPlayBuzzerByTypeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnPlayBuzzerByTypeResult")
    override fun onQposDoGetTradeLogNum(s: String) = logContext.log("Received (Ignored): onQposDoGetTradeLogNum")
    override fun onRequestSendTR31KeyResult(p0: Boolean) = logContext.log("Received (Ignored): onRequestSendTR31KeyResult")
    override fun onGetShutDownTime(s: String) = logContext.log("Received (Ignored): onGetShutDownTime")
    override fun onReturnSetConnectedShutDownTimeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnSetConnectedShutDownTimeResult")
    /**
     * The table's values are typed Any, but since nothing reads them their runtime types do not
     * matter. The table itself is non-null, so a null argument fails the entry check.
     */
    override fun onSetParamsResult(p0: Boolean, hashtable: Hashtable<String, Any>) = logContext.log("Received (Ignored): onSetParamsResult")
    override fun onReturnPowerOnIccResult(p0: Boolean, s: String, s1: String, p3: Int) = logContext.log("Received (Ignored): onReturnPowerOnIccResult")
    override fun getMifareReadData(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): getMifareReadData")
    override fun onWriteBusinessCardResult(p0: Boolean) = logContext.log("Received (Ignored): onWriteBusinessCardResult")
    override fun onRequestWaitingUser() = logContext.log("Received (Ignored): onRequestWaitingUser")
    override fun onReturnSetAESResult(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onReturnSetAESResult")
    /**
     * p0 is the service's TransactionResult value and p1 a nullable string. Neither one appears in
     * the log, so the result cannot be recovered from this line.
     */
    override fun onRequestNFCBatchData(p0: QPOSService.TransactionResult?, p1: String?) = logContext.log("Received (Ignored): onRequestNFCBatchData")
    override fun onPinKey_TDES_Result(s: String) = logContext.log("Received (Ignored): onPinKey_TDES_Result")
    override fun onRequestBatchData(tlvString: String) = logContext.log("Received (Ignored): onRequestBatchData")
    override fun onReturnDeviceCertAndSignatureResult(p0: String?, p1: String?) = logContext.log("Received (Ignored): onReturnDeviceCertAndSignatureResult")
    override fun onGetInputAmountResult(p0: Boolean, s: String) = logContext.log("Received (Ignored): onGetInputAmountResult")
    override fun onSetManagementKey(p0: Boolean) = logContext.log("Received (Ignored): onSetManagementKey")
    override fun onRequestDeviceScanFinished() = logContext.log("Received (Ignored): onRequestDeviceScanFinished")
    /**
     * The boolean, the response string and the Int length are all dropped. Success and failure
     * produce the same log line.
     */
    override fun onReturnApduResult(p0: Boolean, s: String, p2: Int) = logContext.log("Received (Ignored): onReturnApduResult")
    override fun onReturnSpLogResult(p0: String?) = logContext.log("Received (Ignored): onReturnSpLogResult")
    override fun onSetBuzzerTimeResult(p0: Boolean) = logContext.log("Received (Ignored): onSetBuzzerTimeResult")
    override fun onReturnStoreCertificatesResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnStoreCertificatesResult")
    override fun onQposTestResult(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onQposTestResult")
    override fun onWriteGasCardResult(p0: Boolean) = logContext.log("Received (Ignored): onWriteGasCardResult")
    override fun onConfirmAmountResult(p0: Boolean) = logContext.log("Received (Ignored): onConfirmAmountResult")
    override fun onQposDoSetRsaPublicKey(p0: Boolean) = logContext.log("Received (Ignored): onQposDoSetRsaPublicKey")
    /**
     * Uses the runtime class, so a subclass reports its own simple name rather than
     * IgnoredCallbackLogger. For an anonymous subclass simpleName is null, and calling toString on
     * that nullable value yields the text "null".
     */
    override fun toString() = this::class.simpleName.toString()
    override fun onReturnSetSleepTimeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnSetSleepTimeResult")
    override fun verifyMifareULData(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): verifyMifareULData")
    override fun onReturnUpdateIPEKResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnUpdateIPEKResult")
    override fun onSetBuzzerResult(p0: Boolean) = logContext.log("Received (Ignored): onSetBuzzerResult")
    override fun onRequestDevice() = logContext.log("Received (Ignored): onRequestDevice")
    /**
     * The status code enum and both strings are ignored. Null is accepted for all three, since
     * each is declared nullable.
     */
    override fun onReturnSendApduFelicaResult(p0: QPOSService.FelicaStatusCode?, p1: String?, p2: String?) = logContext.log("Received (Ignored): onReturnSendApduFelicaResult")
    override fun onReturnDeviceCSRResult(p0: String?) = logContext.log("Received (Ignored): onReturnDeviceCSRResult")
    override fun onReturnGetKeyBoardInputResult(p0: String?) = logContext.log("Received (Ignored): onReturnGetKeyBoardInputResult")
    override fun onReturnOperateLEDByTypeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnOperateLEDByTypeResult")
    override fun onBluetoothBonding() = logContext.log("Received (Ignored): onBluetoothBonding")
    override fun onReturnPowerOnFelicaResult(p0: QPOSService.FelicaStatusCode?) = logContext.log("Received (Ignored): onReturnPowerOnFelicaResult")
    override fun onReturPosSelfDestructRecords(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onReturPosSelfDestructRecords")
    override fun onReturnCheckCardResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnCheckCardResult")
    override fun onReturnPowerOffFelicaResult(p0: QPOSService.FelicaStatusCode?) = logContext.log("Received (Ignored): onReturnPowerOffFelicaResult")
    override fun onReturnPowerOnCardResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnPowerOnCardResult")
    override fun onReturnAESTransmissonKeyResult(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onReturnAESTransmissonKeyResult")
    /**
     * As with onSetParamsResult, the table holds Any values, but this one is nullable, so null is
     * logged like any other call.
     */
    override fun onSetVendorIDResult(p0: Boolean, p1: Hashtable<String, Any>?) = logContext.log("Received (Ignored): onSetVendorIDResult")
    override fun onReturnUpdateKeyByTR_31Result(p0: Boolean) = logContext.log("Received (Ignored): onReturnUpdateKeyByTR_31Result")
    override fun onQposTestSelfCommandResult(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onQposTestSelfCommandResult")
    override fun onReturnUpdateEMVRIDResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnUpdateEMVRIDResult")
    override fun onWaitingforData(s: String) = logContext.log("Received (Ignored): onWaitingforData")
    override fun onQposIsCardExistInGarviTra(p0: Boolean) = logContext.log("Received (Ignored): onQposIsCardExistInGarviTra")
    override fun onSearchMifareCardResult(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onSearchMifareCardResult")
    override fun onQposGetLEDColorResult(p0: String?) = logContext.log("Received (Ignored): onQposGetLEDColorResult")
    /**
     * The non-null table gets the entry null check, while the boolean beside it is dropped.
     */
    override fun onUpdateMasterKeyResult(p0: Boolean, hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onUpdateMasterKeyResult")
    override fun onOperateMifareCardResult(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onOperateMifareCardResult")
    override fun onQposInitModeResult(p0: Boolean) = logContext.log("Received (Ignored): onQposInitModeResult")
    override fun onBatchWriteMifareCardResult(s: String, hashtable: Hashtable<String, MutableList<String>>) = logContext.log("Received (Ignored): onBatchWriteMifareCardResult")
    override fun onD20StatusResult(p0: String?) = logContext.log("Received (Ignored): onD20StatusResult")
    override fun onGetBuzzerStatusResult(s: String) = logContext.log("Received (Ignored): onGetBuzzerStatusResult")
    /**
     * The Int and both strings go unused. Whatever values arrive, the logged text is
     * "onGetPosComm" alone.
     */
    override fun onGetPosComm(p0: Int, s: String, s1: String) = logContext.log("Received (Ignored): onGetPosComm")
    override fun onLcdShowCustomDisplay(p0: Boolean) = logContext.log("Received (Ignored): onLcdShowCustomDisplay")
    override fun onQposGenerateSessionKeysResult(hashtable: Hashtable<String, String>) = logContext.log("Received (Ignored): onQposGenerateSessionKeysResult")
    override fun onQposSetLEDColorResult(p0: Boolean) = logContext.log("Received (Ignored): onQposSetLEDColorResult")
    override fun onReadBusinessCardResult(p0: Boolean, s: String) = logContext.log("Received (Ignored): onReadBusinessCardResult")
    override fun onReadGasCardResult(p0: Boolean, p1: String?) = logContext.log("Received (Ignored): onReadGasCardResult")
    override fun onReadMifareCardResult(p0: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReadMifareCardResult")
    override fun onRetuenGetTR31Token(p0: String?) = logContext.log("Received (Ignored): onRetuenGetTR31Token")
    /**
     * This is the third message that uses "Received(Ignored):" without a space and appends its
     * parameter list. Log filters that expect the spaced form miss it.
     */
    override fun onReturnAnalyseDigEnvelop(p0: String?) = logContext.log("Received(Ignored): onReturnAnalyseDigEnvelop(p0: String?)")
    override fun onReturnD20SleepTimeResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnD20SleepTimeResult")
    override fun onReturnGetConnectedShutDownTimeResult(p0: String?) = logContext.log("Received (Ignored): onReturnGetConnectedShutDownTimeResult")
    override fun onReturnNFCApduResult(p0: Boolean, s: String, p2: Int) = logContext.log("Received (Ignored): onReturnNFCApduResult")
    /**
     * Each progress report gives the same line, because p0 is not included. A value of 0 and a
     * value of 100 look alike in the log.
     */
    override fun onReturnPosFirmwareUpdateProgressResult(p0: Int) = logContext.log("Received (Ignored): onReturnPosFirmwareUpdateProgressResult")
    override fun onReturnPowerOffCardResult(p0: Boolean, p1: Hashtable<String, String>?) = logContext.log("Received (Ignored): onReturnPowerOffCardResult")
    override fun onReturnPowerOffIccResult(p0: Boolean) = logContext.log("Received (Ignored): onReturnPowerOffIccResult")
    override fun onReturnSignatureAndCertificatesResult(p0: String?, p1: String?, p2: String?) = logContext.log("Received (Ignored): onReturnSignatureAndCertificatesResult")
    /**
     * The firmware status, the string and the device status are all discarded, and any of them may
     * be null.
     */
    override fun onReturnSyncVersionInfo(p0: QPOSService.FirmwareStatus?, p1: String?, p2: QPOSService.QposStatus?) = logContext.log("Received (Ignored): onReturnSyncVersionInfo")
    override fun onSetCustomLogoDisplay(p0: Boolean) = logContext.log("Received (Ignored): onSetCustomLogoDisplay")
    override fun onSetSleepModeTime(p0: Boolean) = logContext.log("Received (Ignored): onSetSleepModeTime")
    /**
     * This is the one-argument overload. Its parameter is non-null, unlike p0 in the two-argument
     * version, so a null here throws at entry instead of being logged.
     */
    override fun onRequestUpdateWorkKeyResult(updateInformationResult: QPOSService.UpdateInformationResult) = logContext.log("Received (Ignored): onRequestUpdateWorkKeyResult")
}
