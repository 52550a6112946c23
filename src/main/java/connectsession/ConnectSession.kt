package connectsession

import androidx.lifecycle.LiveData
import app.transaction4.TransactionState
import operation.Operation
import reader.config.ConfigurableReader
import reader.error.ReaderError

/**
 * Finishes a connect: when the reader asks for an enablement token, [getResults] publishes the
 * state that asks the caller for it, and [connectState] completes once it is given.
 */
interface ConnectSession {
    /**
     * Emits the state asking the caller for the enablement token.
     */
    fun getResults(): LiveData<TransactionState.EnablementTokenRequiredState>

    /**
     * This completes only after the token is supplied, when enablement is required.
     */
    val connectState: LiveData<Operation<ReaderError, ConfigurableReader>>

    fun requiresEnablement(): Boolean
}
