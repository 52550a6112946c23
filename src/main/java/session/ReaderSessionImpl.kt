package session

import androidx.lifecycle.LiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.reader2.ReaderService
import app.state2.DeviceError
import configurablereader.ReaderSession
import operation.Operation
import operation.mapSuccess
import reader.config.ConfigurableReader

/**
 * Gets the device's reader from the reader service and pairs it with the terminal configuration.
 */
class ReaderSessionImpl(
    private val readersService: ReaderService,
    private val device: Device,
    private val readerConfiguration: TerminalConfig,
) : ReaderSession {

    /**
     * Each call asks the reader service again and pairs its reader with the configuration given at
     * construction; an error stays a DeviceError.
     */
    override fun results(): LiveData<Operation<DeviceError, ConfigurableReader>> =
        readersService.getReader(device).mapSuccess { ConfigurableReader(it, readerConfiguration) }
}
