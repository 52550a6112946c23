package hardware

import androidx.lifecycle.LiveData
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.emv.response.ServerTlvResponse
import app.emv2.EmvApplication
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError

/**
 * A card reader's hardware, as every reader family implements it and MposReader drives it. Each
 * call answers with a LiveData that completes with the reader's result or a ReaderError.
 */
interface CardReader {

    fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>>

    fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>>

    fun disconnect(): LiveData<Operation<ReaderError, Unit>>

    /**
     * Loads the terminal configuration (EMV parameters, keys, limits) into the reader.
     */
    fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>>

    /**
     * Waits for a card in the request's read modes and reports how it was presented.
     */
    fun startReaderTransaction(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>>

    /**
     * Answers with a ReadCardResult, like the other continue steps of the chip flow.
     */
    fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>>

    /**
     * Resumes the EMV process with the application chosen from those the card offered.
     */
    fun continueEmvProcessWithApp(emvApp: EmvApplication): LiveData<Operation<ReaderError, ReadCardResult>>

    fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>>

    /**
     * Unlike the chip variant, this yields no card result, only completion or a ReaderError.
     */
    fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>>

    /**
     * A reader may end the wait locally and still report success, as AlbeLorCardReader does.
     */
    fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>>

    fun stopEmv(): LiveData<Operation<ReaderError, Unit>>

    /**
     * Readers without enablement tokens answer with an error LiveData rather than throwing.
     */
    fun updateEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>>

    /**
     * Asks the cardholder for the PIN of a swiped card.
     */
    fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>>

    /**
     * Ends the wait for a card that was terminated on the reader; MposReader carries a refund or
     * cancellation on over contactless with its result.
     */
    fun terminate(): LiveData<Operation<ReaderError, ReadCardResult>>

    /**
     * Tries the contactless read again after NfcTryAgain.
     */
    fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>>
}
