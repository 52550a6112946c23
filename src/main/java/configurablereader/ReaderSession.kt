package configurablereader

import androidx.lifecycle.LiveData
import app.state2.DeviceError
import operation.Operation

/**
 * The reader of the device chosen for a transaction, ready to be configured.
 */
interface ReaderSession {
    /**
     * Each result is either a DeviceError or the configurable reader.
     */
    fun results(): LiveData<Operation<DeviceError, ConfigurableReader>>
}
