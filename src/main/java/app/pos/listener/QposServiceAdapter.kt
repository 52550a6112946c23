/*
 * Wraps a QPOSService so callers reach the card reader SDK through one object. Each method
 * forwards its arguments to the matching SDK call and returns that call's result unchanged.
 * Besides the wrapped service, the only state it holds is an application Context. The listener
 * lives on the service itself, so getListener reads back exactly what setListener stored.
 */
package app.pos.listener

import android.content.Context
import android.os.Handler
import com.gardazo.xpos.QPOSService
import java.util.ArrayList
import java.util.Hashtable

/**
 * Keeps no state of its own beyond the two constructor values. The Context is used only when
 * setContext hands it to the service.
 */
class QposServiceAdapter(
    private val realService: QPOSService,
    private val applicationContext: Context
) {
    fun setFormatId(value: String) {
        realService.setFormatId(value)
    }

    fun updateEmvApp(operationType: QPOSService.EMVDataOperation, tagName: ArrayList<String>) {
        realService.updateEmvAPP(operationType, tagName)
    }

    fun updateEmvAppByTlv(operationType: QPOSService.EMVDataOperation, appTlv: String) {
        realService.updateEmvAPPByTlv(operationType, appTlv)
    }

    fun clearBluetoothBuffer() {
        realService.clearBluetoothBuffer()
    }

    fun connectBluetoothDevice(blueToothAddress: String, timeout: Int, retryCount: Int) {
        // The address moves from the first parameter to the last, and a fixed true is passed
        // first, so callers cannot change that flag through this wrapper.
        realService.connectBluetoothDevice(true, timeout, retryCount, blueToothAddress)
    }

    fun disconnectBluetooth() {
        realService.disconnectBT()
    }

    fun doCheckCard(cardQuestionTimeout: Int) {
        realService.doCheckCard(cardQuestionTimeout)
    }

    fun doEmvApp(emvOption: QPOSService.EmvOption) {
        realService.doEmvApp(emvOption)
    }

    fun finalConfirm(isConfirmed: Boolean) {
        realService.finalConfirm(isConfirmed)
    }

    fun getIccTag(type: Int, len: Int, tagArrStr: String): Hashtable<String, String> {
        return realService.getICCTag(type, len, tagArrStr)
    }

    /**
     * Reads the same listener property that setListener writes, so the two always agree.
     */
    fun getListener(): QPOSService.QPOSServiceListener? {
        return realService.listener
    }

    fun getNfcBatchData(): Hashtable<String, String> {
        return realService.getNFCBatchData()
    }

    fun getPin(
        keyIndex: Int,
        maxLen: Int,
        timeoutPin: Int,
        typeFace: String,
        cardNo: String,
        data: String,
        displayMode: Int
    ) {
        realService.getPin(keyIndex, maxLen, timeoutPin, typeFace, cardNo, data, displayMode)
    }

    fun getQposId() {
        realService.getQposId()
    }

    fun getQposInfo() {
        realService.getQposInfo()
    }

    /**
     * Returns the SDK's value as is; no range is checked here.
     */
    fun getUpdateProgress(): Int {
        return realService.getUpdateProgress()
    }

    fun setListener(listener: QPOSService.QPOSServiceListener?) {
        realService.listener = listener
    }

    fun initListener(mHandler: Handler, qposCallback: QPOSService.QPOSServiceListener) {
        realService.initListener(mHandler, qposCallback)
    }

    fun isCardExist(index: Int): Boolean {
        return realService.isCardExist(index)
    }

    /**
     * Despite its name, this passes the flag on to the service and returns nothing.
     */
    fun isServerConnected(connect: Boolean) {
        realService.isServerConnected(connect)
    }

    fun resetPosStatus() {
        realService.resetPosStatus()
    }

    fun selectEmvApp(index: Int) {
        realService.selectEmvApp(index)
    }

    fun sendGarviTraResult(tlv: String) {
        realService.sendGarviTraResult(tlv)
    }

    fun sendTime(terminalTime: String) {
        realService.sendTime(terminalTime)
    }

    fun setAmount(
        amount: String,
        cashbackAmount: String,
        currencyCode: String,
        transactionType: QPOSService.TransactionType
    ) {
        // Amounts and the currency code stay strings and are neither parsed nor checked in this
        // class.
        realService.setAmount(amount, cashbackAmount, currencyCode, transactionType)
    }

    fun setAmountIcon(amountIcon: String) {
        realService.setAmountIcon(amountIcon)
    }

    fun setAmountPoint(index: Boolean) {
        realService.setAmountPoint(index)
    }

    fun setCardTradeMode(cardTradeMode: QPOSService.CardTradeMode) {
        realService.setCardTradeMode(cardTradeMode)
    }

    /**
     * Gives the service the Context held since construction. Nothing in this class calls it, so
     * callers must invoke it themselves.
     */
    fun setContext() {
        // The SDK method is spelled "setConext"
        realService.setConext(applicationContext)
    }
}
