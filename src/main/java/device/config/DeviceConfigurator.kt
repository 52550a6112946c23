package device.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.logging.LogContextFactory
import app.once.OnceFunction
import app.state3.Version
import app.transaction4.TransactionState
import app.viewmodel2.ViewStateHolder
import payment.transaction.ConfigurableDevice

/**
 * Device Configurator
 *
 * Manages device configuration requirements for a transaction.
 *
 * Signals which [ConfigurableDevice] is required to be configured and the state of
 * the transaction.
 */
class DeviceConfigurator(
    /**
     * To check if the transaction has been aborted
     */
    private val mIsTxAborted: () -> Boolean,
    private val version: Version,
    private val logContextFactory: LogContextFactory,
) : ViewStateHolder {
    private val devices = MutableLiveData<TransactionState.DeviceRequiredState>()
    override val content: LiveData<TransactionState.DeviceRequiredState>
        get() = devices

    /**
     * Each read makes a fresh LiveData and posts a new state to content. A device chosen through
     * that state's OnceFunction reaches only the LiveData returned by that read.
     */
    override val alerts: LiveData<ConfigurableDevice>
        get() {
            val live = MutableLiveData<ConfigurableDevice>()
            // postValue hands off to the main thread, so content observers may see only the last
            // of several quick posts.
            devices.postValue(
                TransactionState.DeviceRequiredState(
                    mIsTxAborted,
                    OnceFunction(version) { configurableDevice: ConfigurableDevice ->
                        live.postValue(configurableDevice)
                    },
                    logContextFactory
                )
            )
            return live
        }

    override fun isReady(): Boolean = true

    override fun toString(): String {
        // simpleName is nullable; toString turns null into the text "null".
        return DeviceConfigurator::class.simpleName.toString()
    }
}
