// Stand-in for the terminal's pinpad (the device service's IPinpad). PIN entry: the cardholder types
// the PIN of standin.Presented.card ("pin"); the answer is onConfirm_dukpt with an ISO 9564 format-0
// PIN block over the card number that the app hands in (cardNo, in hex) and a key serial number
// (10 bytes, its counter rising by one per use). A card without a PIN cancels the entry (onCancel).
// The stand-in holds no keys: the PIN block and the data that encryptWithPEK "encrypts" come back in
// clear (the data zero-padded to 8 bytes), so the gateway stand-in can read them.
package selderix.standin

import android.os.Bundle
import com.selderix.smartpos.deviceservice.aidl.IPinpad
import com.selderix.smartpos.deviceservice.aidl.PinInputListener
import java.util.concurrent.atomic.AtomicInteger
import standin.CardHex
import standin.Presented

internal class Pinpad : IPinpad.Stub() {
    @Volatile
    private var lastError = ""
    private val counter = AtomicInteger()

    override fun GetDukptPinBlock(
        isOnlinePin: Boolean, keyIndex: Int, minLen: Int, maxLen: Int, cardLen: Byte, cardNo: ByteArray?,
        bypass: Boolean, waitTimeoutMs: Int, param: Bundle?, listener: PinInputListener
    ) = post {
        val pin = Presented.card["pin"].orEmpty()
        if (pin.isEmpty()) {
            lastError = "PIN entry cancelled"
            listener.onCancel()
        } else {
            val pan = cardNo?.let { CardHex.hex(it.take(cardLen.toInt()).toByteArray()) }.orEmpty()
            listener.onConfirm_dukpt(pinBlock(pin, pan.trimEnd('F')), ksn())
        }
    }

    override fun getLastError() = lastError

    override fun encryptWithPEK(
        keyType: Int, keySetNum: Int, rawData: ByteArray?, rawDataLen: Int, outData: ByteArray?,
        outDataLen: IntArray?, outKsn: ByteArray?, outKsnLen: IntArray?
    ): Int {
        val padded = (rawDataLen + 7) / 8 * 8
        if (rawData == null || rawDataLen > rawData.size || outData == null || outData.size < padded ||
            outDataLen == null || outKsn == null || outKsn.size < 10 || outKsnLen == null
        ) {
            lastError = "Invalid argument"
            return ERROR_INVALID_ARGUMENT
        }
        rawData.copyInto(outData, 0, 0, rawDataLen)
        outData.fill(0, rawDataLen, padded)
        outDataLen[0] = padded
        ksn().copyInto(outKsn)
        outKsnLen[0] = 10
        return 0
    }

    private fun ksn() = hex("FFFF9100000000" + "%06X".format(counter.incrementAndGet()))

    /** ISO 9564 format 0: "0", PIN length, PIN, F-padding, XOR "0000" and the PAN's 12 digits before the check digit. */
    private fun pinBlock(pin: String, pan: String): ByteArray {
        val pinField = hex(("0" + "%X".format(pin.length) + pin).padEnd(16, 'F'))
        val panField = hex("0000" + pan.dropLast(1).takeLast(12).padStart(12, '0'))
        return ByteArray(8) { (pinField[it].toInt() xor panField[it].toInt()).toByte() }
    }

    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        /** pinpad.Constant.ErrorCode.ERROR_INVALID_ARGUMENT */
        private const val ERROR_INVALID_ARGUMENT = 0x0021
    }
}
