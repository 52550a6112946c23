/*
 * Passes EMV response bytes to the session, which stores both arrays and then processes the first
 * one against the result holder; any error code fails the operation through the session.
 */
package app.card.reader

import androidx.lifecycle.MutableLiveData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError

class EmvDataCallback(
    operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>,
    private val session: SmartPosHardwareReader.EmvSession,
    private val result: MutableLiveData<Operation<ReaderError, ReadCardResult>>
) : AbstractReadCallback<ReadCardResult>(operation) {
    override fun onData(firstBytes: ByteArray?, secondBytes: ByteArray?) {
        session.storeResponse(firstBytes, secondBytes)
        session.processResponse(firstBytes, result)
    }

    override fun onError(code: Int) {
        session.failOperation(result)
    }
}
