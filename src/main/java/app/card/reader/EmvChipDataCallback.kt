/*
 * Handles the data returned by a contactless EMV read. The session stores the response, the card
 * gets the session's PIN data, and the session completes the NFC flow with a timestamped
 * NfcCardRead result. Errors fail the operation through the session.
 */
package app.card.reader

import androidx.lifecycle.MutableLiveData
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import kotlin.jvm.internal.Ref
import operation.Operation
import reader.error.ReaderError

class EmvChipDataCallback(
    operation: MutableLiveData<Operation<ReaderError, ReadCardResult>>,
    private val session: SmartPosHardwareReader.EmvSession,
    private val chipCardRef: Ref.ObjectRef<CardData.ChipCardData?>,
    private val reader: SmartPosHardwareReader,
    private val result: MutableLiveData<Operation<ReaderError, ReadCardResult>>
) : AbstractReadCallback<ReadCardResult>(operation) {
    override fun onData(firstBytes: ByteArray?, secondBytes: ByteArray?) {
        session.storeResponse(firstBytes, secondBytes)
        // The card is written back through the Ref, so the caller holding the same reference sees
        // the version carrying PIN data.
        chipCardRef.element = session.withPinData(chipCardRef.element, session.pinData)
        session.storeChipCard(chipCardRef.element)

        session.completeNfc(
            chipCardRef.element,
            ReadCardResult.Emv.NfcResult.NfcCardRead(chipCardRef.element, reader.clock.now()),
            result
        )
    }

    override fun onError(code: Int) {
        session.failOperation(result)
    }
}
