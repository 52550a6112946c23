/*
 * Receives the final EMV transaction outcome and turns it into a chip PIN result through
 * runOnService, which supplies the device service and an operation to post to. Code 0 decodes TLV
 * tags from the bundle and attaches them to the session's chip card. Code 1 aborts EMV and reports
 * that the PIN was entered, and any other code is ignored.
 */
package app.card.reader

import android.os.Bundle
import com.ixvaza.reader.model.card.ReadCardResult
import device.hardware.CardReader
import emv.tlv.TlvCodec
import operation.postError
import operation.postSuccess
import reader.error.ReaderError
import reader.error.ReaderErrorType

class EmvTransactionCallback(
    private val session: SmartPosHardwareReader.EmvSession,
    private val reader: SmartPosHardwareReader
) : CardReader.TransactionListener {
    override fun onResult(code: Int, data: Bundle) {
        when (code) {
            // 0 carries the TC data in the bundle
            0 -> {
                session.runOnService(session.service) { service, operation ->
                    if (session.chipCard == null) {
                        operation.postError(
                            ReaderError(type = ReaderErrorType.EmvError, message = "ChipCard is missing")
                        )
                    } else {
                        val tcData = data.getString("TC_DATA")
                        val tags = TlvCodec.decode(tcData!!)
                        reader.clearPendingOperation()

                        // A null or empty tag list is treated like code 1: EMV is aborted, the
                        // session cleared and ChipPinEntered posted.
                        if (tags == null || tags.isEmpty()) {
                            service.emv.abortEMV()
                            session.clear()
                            operation.postSuccess(ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinEntered())
                        } else {
                            // The result is built from the session's chip card before clear()
                            // runs, since clearing comes after the card has been read.
                            operation.postSuccess(
                                ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinCardRequest(session.chipCard!!.withTlvTags(tags))
                            )
                            session.clear()
                        }
                    }
                }
            }
            1 -> {
                session.runOnService(session.service) { service, operation ->
                    reader.clearPendingOperation()
                    service.emv.abortEMV()
                    session.clear()
                    operation.postSuccess(ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinEntered())
                }
            }
        }
    }
}
