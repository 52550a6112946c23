/*
 * Maps the app's Pinpad interface onto a device-service IPinpad: DUKPT PIN entry, encryption
 * through encryptWithPEK, and the last error string. Each request object's fields are spread into
 * the remote method's positional arguments, and the request's extra map is converted with
 * toBundle. Results of PIN entry come back only through PinInputListenerAdapter, which relays each
 * remote callback to the caller's Pinpad.InputListener. Every call is logged before and after.
 * Card numbers are masked, and raw encryption input is logged only by its length.
 */
package app.emv

import android.os.RemoteException
import app.api.Pinpad
import app.logging.LogContext
import codec.hex.toHex
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.IPinpad
import com.selderix.smartpos.deviceservice.aidl.PinInputListener

class PinpadAdapter(

    private val fallback: IPinpad,
    logContextFactory: LogContextFactory

) : Pinpad {

    private val log = logContextFactory.createForLevel(
        "SmartPos-MagCardReader",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * Nothing is returned here. The PIN block, KSN, cancel or error reaches the caller only
     * through the listener's callbacks, so the "Called" entry records only that the remote method
     * returned.
     */
    override fun getDukptPinBlock(request: Pinpad.DukptRequest) {

        log.start("Will Call GetDukptPinBlock}") { logDukptPinBlockStart(request = request) }
        // run makes the request the receiver, so each argument below is one of its properties,
        // listed in the remote method's parameter order. Reordering them would silently swap
        // values of the same type.
        request.run {
            fallback.GetDukptPinBlock(
                isOnlinePin,
                keyIndex,
                minLen,
                maxLen,
                cardLen,
                cardNo,
                bypass,
                waitTimeoutMs,
                bundle.toBundle(),
                PinInputListenerAdapter(listener)
            )
        }
        log.start("Called GetDukptPinBlock}") { logDukptPinBlockCalled() }
    }

    /**
     * The value is fetched from the service on every access and logged with the value received.
     */
    override val lastError: String
        get() {
            log.start("Will Call lastError")
            return fallback.lastError
                .also { value -> log.start("Called lastError") { logLastErrorResult(value) } }
        }

    /**
     * The remote status code is returned unchanged. The request's out-buffers are passed into the
     * call, and logEncryptOutput reads them back from the same request afterwards.
     */
    @Throws(RemoteException::class)
    override fun encrypt(request: Pinpad.EncryptRequest): Int {

        log.start("Will Call encryptWithPEK") { logEncryptStart(request = request) }
        return request.run {
            fallback.encryptWithPEK(
                keyType,
                keySetNum,
                rawData,
                rawDataLen,
                outData,
                outDataLen,
                outKsn,
                outKsnLen
            )
        }
            .also { log.start("Called encryptWithPEK") { logEncryptCalled(request = request) } }

    }


    private fun LogContext.logDukptPinBlockStart(
        request: Pinpad.DukptRequest
    ) = withLowerChild {
        logDukptRequest(request)
    }



    private fun LogContext.logDukptPinBlockCalled() = withLowerChild {
        logUnitReturned()
    }



    private fun LogContext.logLastErrorResult(value: String) = withLowerChild {
        logStringReturned(value)
    }


    private fun LogContext.logEncryptStart(
        request: Pinpad.EncryptRequest
    ) = withLowerChild {
        logEncryptRequest(request)
    }



    private fun LogContext.logEncryptCalled(request: Pinpad.EncryptRequest) = withLowerChild {
        logEncryptOutput(request)
    }


    /**
     * Buffers are logged as hex and length holders as lists, so a length array holding 16 logs as
     * [16] rather than an array identity string. A null length holder logs as null.
     */
    private fun LogContext.logEncryptOutput(request: Pinpad.EncryptRequest) {

            logValue("OutData:", request.outData.toHex())
            logValue("OutDataLen:", request.outDataLen?.toList())
            logValue("OutKsn:", request.outKsn.toHex())
            logValue("OutKsnLen:", request.outKsnLen?.toList())

    }

    private fun LogContext.logEncryptRequest(request: Pinpad.EncryptRequest) {

        logMessage("keyType: ${request.keyType}")
        logMessage("keySetNum: ${request.keySetNum}")
        logPinRawData(request)
        logMessage("rawDataLen: ${request.rawDataLen}")
        logMessage("outData: ${request.outData}")
        logMessage("outDataLen: ${request.outDataLen}")
        logMessage("outKsn: ${request.outKsn}")
        logMessage("outKsnLen: ${request.outKsnLen}")

    }



    /**
     * Every field of the request is logged, but the card number is converted to hex and masked
     * before logging.
     */
    private fun LogContext.logDukptRequest(request: Pinpad.DukptRequest) {
        logMessage("isOnlinePin: ${request.isOnlinePin}}")
        logMessage("keyIndex: ${request.keyIndex}")
        logMessage("minLen: ${request.minLen}")
        logMessage("maxLen: ${request.maxLen}")
        logMessage("cardLen: ${request.cardLen}")
        logMessage("cardNo: ${maskCardNo(request.cardNo.toHex())}")
        logMessage("bypass: ${request.bypass}")
        logMessage("waitTimeoutMs: ${request.waitTimeoutMs}")
        logMessage("bundle: ${request.bundle}")
        logMessage("listener: ${request.listener}")
    }

    /**
     * Only the byte count is written, so the plaintext passed to encryptWithPEK never reaches the
     * log.
     */
    private fun LogContext.logPinRawData(request: Pinpad.EncryptRequest) {
        logMessage("rawData: <${request.rawDataLen} bytes>")
    }

    /**
     * Keeps the last four characters and replaces the rest with stars. For example,
     * "1234567890123456" becomes twelve stars followed by "3456". A string of four or fewer
     * characters becomes all stars, and null stays null.
     */
    private fun maskCardNo(cardNo: String?): String? = cardNo?.let {
        if (it.length > 4) "*".repeat(it.length - 4) + it.takeLast(4) else "*".repeat(it.length)
    }


    private fun LogContext.logUnitReturned() = logMessage("Returning: $.it")

    private fun LogContext.logStringReturned(result: String) = logMessage("Returning: $result")


    /**
     * This Binder stub is what the device service calls back into. Each callback is passed on
     * unchanged to the wrapped listener, except that onConfirm_dukpt is delivered as
     * onConfirmDukpt.
     */
    class PinInputListenerAdapter(

        private val listener: Pinpad.InputListener

    ) : PinInputListener.Stub() {
        override fun onInput(len: Int, key: Int) = listener.onInput(len, key)

        override fun onConfirm(data: ByteArray?, isNonePin: Boolean) = listener.onConfirm(data, isNonePin)

        override fun onCancel() = listener.onCancel()

        override fun onError(errorCode: Int) = listener.onError(errorCode)

        override fun onConfirm_dukpt(pinBlock: ByteArray?, ksn: ByteArray?) = listener.onConfirmDukpt(pinBlock, ksn)


    }

}
