package app.viewmodel2

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction4.TransactionState
import payment.transaction.ConfigurableDevice

/**
 * Readiness plus two observable streams; LiveData is used as it stands.
 */
interface ViewStateHolder: Readiness {

    val content: LiveData<TransactionState.DeviceRequiredState>
    val alerts: LiveData<ConfigurableDevice>
}
