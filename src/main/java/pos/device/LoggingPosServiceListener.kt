/*
 * Gives each MPOSService listener callback it overrides a body that only writes "Received
 * (Ignored):" and the callback name to the buffered log context. Because the class is open, a
 * subclass can override just the callbacks it handles, and the rest still leave a log line.
 * toString reports the runtime class, so a subclass logs under its own name.
 */
package pos.device

import android.bluetooth.BluetoothDevice
import app.logging.BufferedLogContext
import com.albelor.xpos.MPOSService
import java.util.Hashtable

open class LoggingPosServiceListener(
    private val LOG_CONTEXT: BufferedLogContext,
) : MPOSService.MPOSServiceListener {
    /**
     * Board state, bond events and the other flags, strings and tables passed to these callbacks
     * are dropped; only the name reaches the log.
     */
    override fun onBluetoothBoardStateResult(state: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onBluetoothBoardStateResult")
    }

    override fun onBluetoothBondFailed() {
        LOG_CONTEXT.logMessage("Received (Ignored):onBluetoothBondFailed")
    }

    override fun onBluetoothBondTimeout() {
        LOG_CONTEXT.logMessage("Received (Ignored):onBluetoothBondTimeout")
    }

    override fun onBluetoothBonded() {
        LOG_CONTEXT.logMessage("Received (Ignored):onBluetoothBonded")
    }

    override fun onBluetoothBonding() {
        LOG_CONTEXT.logMessage("Received (Ignored):onBluetoothBonding")
    }

    override fun onCbcMacResult(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onCbcMacResult")
    }

    override fun onConfirmAmountResult(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onConfirmAmountResult")
    }

    /**
     * The found device is not kept or passed on, so a subclass that scans must override this to
     * see any device.
     */
    override fun onDeviceFound(btDevice: BluetoothDevice?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onDeviceFound")
    }

    override fun onDoEnableSecureCommResult(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onDoEnableSecureCommResult")
    }

    /**
     * Only the callback name is logged; the returned value is neither read nor stored.
     */
    override fun onDoGetRandomNumberResult(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onDoGetRandomNumberResult")
    }

    /**
     * Unlike most callbacks here, this one appends the raw result string after a space, so the
     * reader's exception data appears in the log.
     */
    override fun onEmvICCExceptionData(result: String) {
        LOG_CONTEXT.logMessage("Received (Ignored):onEmvICCExceptionData $result")
    }

    override fun onEncryptData(result: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onEncryptData")
    }

    override fun onGetCardNoResult(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onGetCardNoResult")
    }

    override fun onGetInputAmountResult(result: Boolean, amount: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onGetInputAmountResult")
    }

    /**
     * amount and posId are appended right after the name with no separator; for example, amount
     * "100" and posId "7" log "onGetPosComm1007". mode is not logged.
     */
    override fun onGetPosComm(mode: Int, amount: String, posId: String) {
        LOG_CONTEXT.logMessage("Received (Ignored):onGetPosComm$amount$posId")
    }

    override fun onGetShutDownTime(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onGetShutDownTime")
    }

    override fun onGetSleepModeTime(time: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onGetSleepModeTime")
    }

    override fun onMposDoSetRsaPublicKey(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onMposDoSetRsaPublicKey")
    }

    /**
     * The session key table is neither logged nor kept; only the callback name is written.
     */
    override fun onMposGenerateSessionKeysResult(result: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onMposGenerateSessionKeysResult")
    }

    override fun onMposIdResult(posIdTable: Hashtable<String, String>) {
        LOG_CONTEXT.logMessage("Received (Ignored):onMposIdResult")
    }

    override fun onMposIsCardExist(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onMposIsCardExist")
    }

    override fun onMposKsnResult(result: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onMposKsnResult")
    }

    override fun onRequestBatchData(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestBatchData")
    }

    override fun onRequestCalculateMac(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestCalculateMac")
    }

    /**
     * No action follows the end of a scan; a subclass that scans must override this to learn that
     * the scan has stopped.
     */
    override fun onRequestDeviceScanFinished() {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestDeviceScanFinished")
    }

    /**
     * Appends display's string form after a space.
     */
    override fun onRequestDisplay(display: MPOSService.Display) {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestDisplay $display")
    }

    override fun onRequestFinalConfirm() {
        // This text differs in form from most callbacks here: it has a space after the colon and
        // the literal "() {" after the name. Log searches must allow for that.
        LOG_CONTEXT.logMessage("Received (Ignored): onRequestFinalConfirm() {")
    }

    override fun onRequestIsServerConnected() {
        LOG_CONTEXT.logMessage("Received (Ignored): onRequestIsServerConnected() {")
    }

    override fun onRequestSetAmount() {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestSetAmount")
    }

    override fun onRequestSignatureResult(result: ByteArray?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestSignatureResult")
    }

    override fun onRequestUpdateKey(result: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onRequestUpdateKey")
    }

    override fun onRequestWaitingUser() {
        // It has a space after the colon, unlike most messages in this class.
        LOG_CONTEXT.logMessage("Received (Ignored): onRequestWaitingUser")
    }

    override fun onReturnApduResult(result: Boolean, data: String?, arg2: Int) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnApduResult")
    }

    override fun onReturnCustomConfigResult(result: Boolean, config: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnCustomConfigResult")
    }

    /**
     * The PIN result table is not logged or stored; only the callback name is written.
     */
    override fun onReturnGetPinResult(result: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnGetPinResult")
    }

    /**
     * Both the NFC APDU flag and data and the trailing int are dropped; only the callback name is
     * written.
     */
    override fun onReturnNFCApduResult(result: Boolean, result1: String?, arg2: Int) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnNFCApduResult")
    }

    override fun onReturnSendMagicCmd(mode: String?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnSendMagicCmd")
    }

    override fun onReturnSetMasterKeyResult(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnSetMasterKeyResult")
    }

    override fun onReturnSetSleepTimeResult(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnSetSleepTimeResult")
    }

    override fun onReturnUpdateEMVRIDResult(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturnUpdateEMVRIDResult")
    }

    override fun onReturniccCashBack(result: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onReturniccCashBack")
    }

    override fun onSetManagementKey(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onSetManagementKey")
    }

    /**
     * The params table is not read; only the callback name is logged.
     */
    override fun onSetParamsResult(result: Boolean, params: Hashtable<String, Any>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onSetParamsResult")
    }

    override fun onSetSleepModeTime(result: Boolean) {
        LOG_CONTEXT.logMessage("Received (Ignored):onSetSleepModeTime")
    }

    override fun onUpdateMasterKeyResult(result: Boolean, data: Hashtable<String, String>?) {
        LOG_CONTEXT.logMessage("Received (Ignored):onUpdateMasterKeyResult")
    }

    /**
     * Reads the runtime class, so a subclass is named as itself. For an anonymous subclass,
     * simpleName is null and this returns the text "null".
     */
    override fun toString(): String = this::class.simpleName.toString()
}
