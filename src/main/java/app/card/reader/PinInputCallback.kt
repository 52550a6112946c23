/*
 * Listens to the PIN pad during a swipe transaction and posts the outcome to a swipe-read
 * operation. When PIN data arrives, both byte arrays are encoded into an EncryptedCardData. That
 * data is joined with the swipe result the session builds from the terminal info and pin pad, and
 * the result is posted before the session is finished. An error posts an Other error, and a
 * cancel, or a confirm with a true flag, posts SoftwareCanceled.
 */
package app.card.reader

import androidx.lifecycle.MutableLiveData
import app.cardkey.EncryptedCardData
import codec.ByteEncoder
import com.ixvaza.reader.model.card.ReadCardResult
import device.hardware.PinPad
import device.service.DeviceServiceClient
import operation.Operation
import operation.postError
import operation.postSuccess
import reader.error.ReaderError
import reader.error.ReaderErrorType

class PinInputCallback(
    private val operation: MutableLiveData<Operation<ReaderError, ReadCardResult.SwipeCardRead>>,
    private val session: SmartPosHardwareReader.SwipeSession,
    private val terminalInfo: TerminalInfo,
    private val service: DeviceServiceClient
) : PinPad.PinInputListener {
    override fun onError(code: Int) {
        operation.postError(
            ReaderError(ReaderErrorType.Other, message = "ERROR??")
        )
    }

    override fun onCancel() {
        operation.postError(ReaderError(type = ReaderErrorType.SoftwareCanceled))
    }

    override fun onInput(p0: Int, p1: Int) {
    }

    override fun onData(p0: ByteArray?, p1: ByteArray?) {
        // A null array is not encoded, and its field is left empty.
        val encryptedCard = EncryptedCardData(
            encryptedEntryLast4 = p0?.let { ByteEncoder.encodeEntry(it) } ?: "",
            ksn = p1?.let { ByteEncoder.encodeKsn(it) } ?: ""
        )

        val swipeCardRead =
            session.buildResult(terminalInfo, this.service.pinpad)
        operation.postSuccess(swipeCardRead.withPin(encryptedCard))
        session.finish()
    }

    override fun onConfirm(p0: ByteArray?, p1: Boolean) {
        if (p1) onCancel()
    }
}
