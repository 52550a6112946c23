package app.descriptor

import app.cardkey.EncryptedCardData
import emv.tlv.TlvElement
import gardazo.result.GardazoConfigResult
import gardazo.result.GardazoEmvResultData
import gardazo.result.GardazoEmvTransactionResult
import gardazo.result.GardazoFirmwareUpdateStatus
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoNfcResult
import gardazo.result.GardazoReadMode
import gardazo.result.GardazoSwipeResult
import gardazo.result.GardazoTradeError
import gardazo.result.GardazoTransactionType
import money.Money

/**
 * A Bluetooth reader as [GardazoHardwareReader] drives it. Each call returns at once; the device
 * answers later through the [DeviceCallback] of the family's listener.
 */
interface DeviceSdk {
    fun connectBluetoothDevice(blueToothAddress: String)

    fun disconnect()

    /**
     * Releases the listener, so that a later connection can register one again.
     */
    fun finish()

    /**
     * Stops what the device is doing; the device answers with a DEVICE_RESET error.
     */
    fun reset()

    fun getPosId()

    fun getPosInfo()

    fun sendOnlineResult(tlv: String)

    fun selectEmvApp(index: Int)

    fun setEmvFinalConfirm(isConfirmed: Boolean)

    fun setEmvServerConnected(isConnected: Boolean)

    fun startEmv()

    /**
     * Answers through its return value rather than through a callback.
     */
    fun isCardExist(timeout: Int): Boolean

    fun setAmount(money: Money, transactionType: GardazoTransactionType)

    /**
     * Sets the entries to accept and waits [timeout] seconds for a card.
     */
    fun waitForCard(cardTradeMode: GardazoReadMode, timeout: Int)

    /**
     * Also returns its result directly, not through a callback.
     */
    fun readCardInfo(): GardazoNfcResult

    /**
     * What the device reports, device-neutral.
     */
    interface DeviceCallback {
        fun onConnected()

        fun onDisconnected()

        fun onNoQposDetected()

        fun onNoQposDetectedUnbond()

        /**
         * id is nullable, so handlers must cope with a device that reports none.
         */
        fun onIdResult(id: String?)

        fun onInfoResult(infoData: GardazoInfoData)

        fun onCustomConfigResult(result: GardazoConfigResult)

        fun onReadCardError(tradeResultError: GardazoTradeError)

        fun onError(error: TypeDescription)

        /**
         * Nullable: a read may end without card data.
         */
        fun onNfcResult(nfcResult: GardazoNfcResult?)

        fun onChipInserted()

        /**
         * Nullable as well: a swipe may end without card data.
         */
        fun onSwipeResult(tradeResultData: GardazoSwipeResult?)

        /**
         * list may be null when no tags come with the result.
         */
        fun onEmvTransactionFinalResult(result: GardazoEmvTransactionResult, list: List<TlvElement>?)

        /**
         * A declined result carries the card data encrypted, or null.
         */
        fun onEmvTransactionFinalResultDeclined(tags: EncryptedCardData?)

        fun onReturnReversalData(tlv: String)

        fun onEmvRequestIsServerConnected()

        fun onEmvRequestFinalConfirm()

        fun onMustSelectEmvApp(list: List<String>)

        fun onEmvResult(emvResultData: GardazoEmvResultData)

        /**
         * The card's EMV process failed on the device; the running process must end.
         */
        fun onCancelRequired()

        fun onFirmwareUpdateResult(result: GardazoFirmwareUpdateStatus)
    }
}
