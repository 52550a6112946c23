/*
 * Base Pinpad.InputListener that completes the given operation with a SoftwareCanceled ReaderError
 * when the user cancels or confirms with no PIN; key presses and a confirm that carries a PIN do
 * nothing here.
 */
package app.card.reader

import androidx.lifecycle.MutableLiveData
import operation.Operation
import operation.postError
import reader.error.ReaderError
import reader.error.ReaderErrorType
import app.api.Pinpad

abstract class AbstractReadCallback<T>(val operation: MutableLiveData<Operation<ReaderError, T>>) : Pinpad.InputListener {

    override fun onInput(index: Int, key: Int) {
        //No op
    }

    override fun onConfirm(pin: ByteArray?, isNonePin: Boolean) {
        if (isNonePin) {
            onCancel()
        }
    }

    override fun onCancel() {
        operation.postError(ReaderError(ReaderErrorType.SoftwareCanceled))
    }

}
