package emvservice

import aid.Aid
import aid.KernelAid
import android.os.Bundle
import android.os.Parcel

/**
 * The terminal's card detection and EMV kernel, with maps in place of the device's Bundles. AIDs
 * (KernelAid) and CA public keys (Aid) are loaded and cleared here too.
 */
interface EmvService {
    fun clearCapks()

    fun abortEMV()

    fun addAids(aids: List<Aid>): Boolean

    /**
     * The listener receives the kernel's answer to the host result, with its data as a Bundle.
     */
    fun sendOnlineResult(onlineResult: Map<String, Any>, listener: OnlineHandler)

    fun addKernelAids(aids: List<KernelAid>): Boolean

    fun checkCard(cardOption: Map<String, Any>, timeout: Int, listener: CheckCardCallback)

    fun clearAids()

    fun startEmv(transType: Int, intent: Map<String, Any>, listener: EmvListener)

    /**
     * Entries of the tag list may be null; the answer comes back as one string.
     */
    fun getAppTLVList(tagList: Array<String?>): String

    fun getEMVData(tagName: String): String

    fun importAmount(amount: Long, otherAmount: Long)

    fun importAppSelect(operation: Int)

    fun importCardConfirmResult(operation: Boolean)

    /**
     * pin is nullable, so a call can carry an option without PIN bytes.
     */
    fun importPin(option: Int, pin: ByteArray?)

    fun procActAnaly(aacFlag: Byte)

    fun stopCheckCard()

    /**
     * The kernel's steps of a transaction started by startEmv.
     */
    interface EmvListener {
        fun onConfirmCardInfo(data: Map<String, Any>)

        fun onConfirmCertInfo(certType: String?, certInfo: String?)

        fun onRequestAmount()

        fun onRequestFinalConfirm()

        fun onRequestInputPIN(isOnlinePin: Boolean, leftTime: Int)

        fun onRequestGarviTra(aaResult: Map<String, Any>)

        fun onSelectApplication(appList: List<String>)

        fun onShowMessage(message: String?)

        // resultInfo may be null.
        fun onTransactionResult(result: Int, resultInfo: Bundle?)
    }

    /**
     * How the card wait of checkCard ends; transact sees every call the device makes to it.
     */
    interface CheckCardCallback {
        fun onCardSwiped(track: Map<String, Any>)

        fun onCardPowerUp()

        fun onCardActivate()

        fun onError(errorCode: Int, message: String?)

        fun onTimeout()

        /**
         * data and reply are Android Parcels, as in Binder.onTransact; reply may be null.
         */
        fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int)
    }

    fun interface OnlineHandler {
        fun onResult(result: Int, data: Bundle)
    }
}
