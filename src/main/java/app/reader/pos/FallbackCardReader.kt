package app.reader.pos

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.emv.response.ServerTlvResponse
import app.emv2.EmvApplication
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError
import reader.error.ReaderErrorType

/**
 * Wraps a hardware reader but only passes through status and scan processing. Reader info comes
 * from the supplied ReaderInfo, and every other operation answers with an Errored result instead
 * of reaching the hardware.
 */
internal class FallbackCardReader(
    val readerInfo: ReaderInfo,
    private val hardwareReader: CardReader,
) : CardReader {

    override fun getReaderStatus(): LiveData<Operation<ReaderError, Unit>> = hardwareReader.getReaderStatus()

    /**
     * Returns a new LiveData already holding an Errored value of type Other, so observers see the
     * failure at once; nothing is thrown.
     */
    private fun <T> operationNotSupported(): LiveData<Operation<ReaderError, T>> =
        MutableLiveData(
            Operation.Errored(
                ReaderError(
                    ReaderErrorType.Other,
                    "Operation not supported by this reader"
                )
            )
        )

    override fun startReadCard(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    override fun readChipCard(): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    override fun configure(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        return operationNotSupported()
    }

    /**
     * Stop and abort also report unsupported, so they never reach hardwareReader.
     */
    override fun stopOperation(): LiveData<Operation<ReaderError, Unit>> {
        return operationNotSupported()
    }

    override fun handleSwipe(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    override fun readReaderInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        // Answers from the stored readerInfo without querying the hardware.
        return MutableLiveData<Operation<ReaderError, ReaderInfo>>(Operation.Success(readerInfo))
    }

    override fun abort(): LiveData<Operation<ReaderError, Unit>> = operationNotSupported()

    override fun loadToken(token: String): LiveData<Operation<ReaderError, Unit>> =
        operationNotSupported()

    override fun processCardData(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> =
        operationNotSupported()

    override fun startEmv(emvApp: EmvApplication): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun processMagneticData(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun readNfcCard(): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun readContactless(): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun processScan(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> {
        return hardwareReader.processScan(scanData)
    }
}
