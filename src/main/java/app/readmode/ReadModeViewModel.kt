/*
 * Readiness-aware view model exposing, as LiveData, the read-config step state and step results
 * typed by RequireReadModeStepError and RequireReadModeStepResult.
 */
package app.readmode

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

interface ReadModeViewModel : Readiness {
    val stepState: LiveData<TransactionState.ReadConfigRequiredState>

    val stepResults: LiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>
}
