package app.readmode

import androidx.lifecycle.x_2
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

/**
 * Exposes the read-config step state and each success or error result of the step.
 */
interface ReadModeViewModel : Readiness {
    val stepState: x_2<TransactionState.ReadConfigRequiredState>

    val stepResults: x_2<Operation<RequireReadModeStepError, RequireReadModeStepResult>>
}
