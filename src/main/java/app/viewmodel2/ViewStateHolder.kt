package app.viewmodel2

import androidx.lifecycle.x_2
import app.status.Readiness
import app.transaction4.TransactionState
import payment.transaction.ConfigurableDevice

/**
 * Readiness plus two observable streams; x_2 is used as it stands.
 */
interface ViewStateHolder: Readiness {

    val content: x_2<TransactionState.DeviceRequiredState>
    val alerts: x_2<ConfigurableDevice>
}
