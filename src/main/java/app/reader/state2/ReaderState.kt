/*
 * The contract for reader state objects. Each operation returns LiveData carrying an Operation,
 * which is either a success value or a ReaderError. Every operation except status and
 * cancelTransaction has a default that returns InvalidOperationForCurrentState, so an
 * implementation overrides only the calls that are valid for it. The shared error builders live in
 * InvalidStateDefaults, which is public. NfcProcessingState and RequestingPinState call it
 * directly when a card result type does not match.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.state.EnablementState
import app.state.ReaderState as TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError
import reader.error.ReaderErrorType

interface ReaderState {
    /**
     * Each implementation chooses how to provide this, either as a stored value or as a getter
     * that rebuilds it on each read.
     */
    val status: ReaderStatus

    fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        return InvalidStateDefaults.errorForDeviceInfo(this)
    }

    fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        return InvalidStateDefaults.errorForCardInfo(this)
    }

    fun connectReader(): LiveData<Operation<ReaderError, Unit>> {
        return InvalidStateDefaults.errorForReaderConnect(this)
    }

    fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForContactless(this, result)
    }

    fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> {
        return InvalidStateDefaults.errorForToken(this, token)
    }

    fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForCardData(this, result)
    }

    fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForTransaction(this)
    }

    fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        return InvalidStateDefaults.errorForConfiguration(this, readerConfiguration)
    }

    fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>>{
        return InvalidStateDefaults.errorForCardRead(this, result)
    }

    fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForEmvApp(this, emvApp)
    }

    fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForTransactionRequest(this, transactionRequest)
    }

    /**
     * Has no default, so every state must decide for itself what cancelling does.
     */
    fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>>

    fun authorizeOnline(onlineResultCard: CardData,
                        readerResponse: ServerResponse): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForOnlineAuth(this, onlineResultCard, readerResponse)
    }

    fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return InvalidStateDefaults.errorForCardProcess(this, readCardResult)
    }

    /**
     * Each builder returns a new MutableLiveData that already holds Operation.Error with
     * InvalidOperationForCurrentState, so observers get it as soon as they observe. The builders
     * differ only in result type. None reads its state or its other arguments, so the error is the
     * same whatever is passed.
     */
    object InvalidStateDefaults {
        /**
         * Builds the EnablementState-typed error that the fetchDeviceInfo default returns.
         */
        fun errorForDeviceInfo(state: ReaderState): LiveData<Operation<ReaderError, EnablementState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForCardInfo(state: ReaderState): LiveData<Operation<ReaderError, EnablementState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForReaderConnect(state: ReaderState): LiveData<Operation<ReaderError, Unit>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForContactless(state: ReaderState,
                                result: ReadCardResult
        ): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        /**
         * Builds the Unit-typed error for validateToken. The token is ignored, so an empty token
         * gets the same error as any other.
         */
        fun errorForToken(state: ReaderState, token: String): LiveData<Operation<ReaderError, Unit>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForCardData(state: ReaderState, result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForConfiguration(state: ReaderState, readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForTransaction(state: ReaderState): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForCardRead(state: ReaderState, result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        /**
         * Builds the error for authorizeOnline. Neither the card nor the server response changes
         * it.
         */
        fun errorForOnlineAuth(
            state: ReaderState,
            onlineResultCard: CardData,
            readerResponse: ServerResponse
        ): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForEmvApp(state: ReaderState,
                           emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        fun errorForTransactionRequest(state: ReaderState, transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

        /**
         * Used by the handleCardResult default, and by NfcProcessingState and RequestingPinState
         * as the fallback branch for card result types they do not handle.
         */
        fun errorForCardProcess(state: ReaderState,
                                readCardResult: ReadCardResult
        ): LiveData<Operation<ReaderError, TransactionState>> {
            return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        }

    }
}
