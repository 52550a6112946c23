/*
 * Adapts the Albelor MPOSService to the calls the reader adapter makes. Most methods forward their
 * arguments unchanged and keep no state. The exception is the Handler given to initListener, which
 * is kept so that setListener can later swap the listener while reusing that same handler.
 * initListener therefore has to run before setListener for a handler to be passed, and close
 * clears the handler again.
 */
package mpos.adapter

import android.content.Context
import android.os.Handler
import app.pin.PinData
import com.albelor.xpos.MPOSService
import java.util.Hashtable

/**
 * Thin wrapper that forwards each call to MPOSService, renaming a few methods.
 */
class AlbeLorHardware(
    private val realService: MPOSService,
    private val applicationContext: Context,
) {
    /**
     * Null until initListener runs, and null again after close.
     */
    private var handler: Handler? = null

    fun setContext() {
        realService.setConext(applicationContext)
    }

    fun initListener(handler: Handler, listener: MPOSService.MPOSServiceListener) {
        this.handler = handler
        realService.initListener(handler, listener)
    }

    /**
     * A null listener silences the service's callbacks.
     */
    fun setListener(listener: MPOSService.MPOSServiceListener?) {
        // Only the listener changes; the handler passed is the one stored by initListener, or null
        // if initListener has not run or close has run since.
        realService.initListener(handler, listener)
    }

    fun close() {
        // Only the stored handler is dropped; the Bluetooth link stays open until disconnect is
        // called.
        handler = null
    }

    fun disconnect() {
        realService.disconnectBT()
    }

    fun isReady(): Boolean = realService.isReady()

    fun clearBluetoothBuffer() {
        realService.clearBluetoothBuffer()
    }

    fun connectBluetooth(autoBond: Boolean, timeout: Int, mode: Int, blueToothAddress: String) {
        realService.connectBluetoothDevice(autoBond, timeout, mode, blueToothAddress)
    }

    fun setCardTradeMode(mode: MPOSService.CardTradeMode) {
        realService.setCardTradeMode(mode)
    }

    fun waitForCard(timeout: Int) {
        realService.doPollCard(timeout)
    }

    fun startEmv(option: MPOSService.EmvOption) {
        realService.doEmvApp(option)
    }

    fun selectEmvApp(index: Int) {
        realService.selectEmvApp(index)
    }

    /**
     * A PIN without a block is a cancelled entry.
     */
    fun sendPin(pin: PinData) {
        // A PIN with a block sends that block unchanged to the service.
        pin.pinBlock?.let { realService.sendPin(it) } ?: realService.cancelPin()
    }

    fun sendOnlineResult(tlv: String) {
        realService.sendGarviTraResult(tlv)
    }

    fun isCardExist(timeout: Int): Boolean = realService.isCardExist(timeout)

    fun setEmvServerConnected(isConnected: Boolean) {
        realService.isServerConnected(isConnected)
    }

    fun updateWorkKey(keyData: String) {
        realService.updateWorkKey(keyData)
    }

    fun getPosInfo() {
        realService.getMposInfo()
    }

    fun setEmvFinalConfirm(isConfirmed: Boolean) {
        realService.finalConfirm(isConfirmed)
    }

    fun setAmountPoint(hasAmountPoint: Boolean) {
        realService.setAmountPoint(hasAmountPoint)
    }

    /**
     * The amounts are digits in minor units.
     */
    fun setAmount(amount: String, cashbackAmount: String, currencyCode: String, type: MPOSService.TransactionType) {
        realService.setAmount(amount, cashbackAmount, currencyCode, type)
    }

    /**
     * The service's Hashtable is returned as it comes back; mode and tags are passed through
     * untouched.
     */
    fun getTlvData(mode: Int, tags: String): Hashtable<String, String> = realService.getTlvData(mode, tags)
}
