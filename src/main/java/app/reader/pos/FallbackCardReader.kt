/*
 * Implements the app CardReader by forwarding only connectToDevice and disconnect to the wrapped
 * reader, and by answering getInfo from the stored ReaderInfo without touching hardware.
 * Transaction, EMV, PIN, token, stop, terminate and retry calls all go through one generic helper.
 * That helper returns a LiveData already set to an Error of type Other, so observers get a failure
 * instead of a hardware call. The class holds no mutable state, and each non-forwarded call builds
 * a fresh LiveData.
 */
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
 * from the supplied ReaderInfo, and every other operation answers with an Error result instead
 * of reaching the hardware.
 */
internal class FallbackCardReader(
    val readerInfo: ReaderInfo,
    private val hardwareReader: CardReader,
) : CardReader {

    /**
     * Passed straight through, so the underlying connection can still be released while other
     * operations are refused.
     */
    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> = hardwareReader.disconnect()

    /**
     * Returns a new LiveData already holding an Error value of type Other, so observers see the
     * failure at once; nothing is thrown.
     */
    private fun <T> operationNotSupported(): LiveData<Operation<ReaderError, T>> =
        MutableLiveData(
            Operation.Error(
                ReaderError(
                    ReaderErrorType.Other,
                    "Operation not supported by this reader"
                )
            )
        )

    /**
     * Starting a transaction never reaches the hardware; the generic helper infers ReadCardResult
     * here and Unit for the Unit-typed calls.
     */
    override fun startReaderTransaction(request: TransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    override fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    override fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        return operationNotSupported()
    }

    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        return operationNotSupported()
    }

    override fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> {
        return operationNotSupported()
    }

    /**
     * Returns a new LiveData that already holds Success with the ReaderInfo given at construction,
     * not info read from the device.
     */
    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        return MutableLiveData<Operation<ReaderError, ReaderInfo>>(Operation.Success(readerInfo))
    }

    /**
     * Stopping EMV is refused like starting it, since no EMV session can be under way through this
     * reader.
     */
    override fun stopEmv(): LiveData<Operation<ReaderError, Unit>> = operationNotSupported()

    override fun updateEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>> =
        operationNotSupported()

    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> =
        operationNotSupported()

    override fun continueEmvProcessWithApp(emvApp: EmvApplication): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    /**
     * Terminate and tryAgain also fail at once, because no read can be in progress to end or
     * repeat.
     */
    override fun terminate(): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> =
        operationNotSupported()

    /**
     * Forwarded so the wrapped reader can still connect from scan data; its LiveData is returned
     * as is.
     */
    override fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> {
        return hardwareReader.connectToDevice(scanData)
    }
}
