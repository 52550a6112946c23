package app.card.reader

import androidx.lifecycle.MutableLiveData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import operation.postError
import reader.error.ReaderError
import reader.error.ReaderErrorType
import pinpad.PinKeyboard

/**
 * Pin keyboard callback that turns a cancel, or a confirm with no pin, into a SoftwareCanceled
 * error.
 */
abstract class AbstractReadCallback(val operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>) : PinKeyboard.Callback {

    override fun onInput(index: Int, key: Int) {
        //No op
    }

    /**
     * A confirm with an entered pin posts nothing here; subclasses handle it.
     */
    override fun onConfirm(pin: ByteArray, isNonePin: Boolean) {
        if (isNonePin) {
            onCancel()
        }
    }

    override fun onCancel() {
        operation.postError(ReaderError(ReaderErrorType.SoftwareCanceled))
    }

}
