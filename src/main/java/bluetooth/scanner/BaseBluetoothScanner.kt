package bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothException
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel

/**
 * Holds the listener set and scanning flag shared by the BLE and classic scanners; subclasses only
 * start and stop the hardware scan.
 */
abstract class BaseBluetoothScanner(
    val bluetoothService: BluetoothService,
    private val logContextFactory: LogContextFactory
) : BluetoothScanner {

    private val listeners = mutableListOf<BluetoothScanner.Listener>()

    private var scanning: Boolean = false

    override fun isScanning(): Boolean = scanning

    abstract val logger: BufferedLogContext

    @Throws(BluetoothException::class)
    override fun addListener(listener: BluetoothScanner.Listener) {
        // A listener already present is not added twice, so it receives each device once.
        if (!listeners.contains(listener)) listeners += listener

        // A scan already running is reused; adding more listeners never restarts it.
        if (isScanning()) return

        if (!isBluetoothEnabled) {
            logger.logValue("Bluetooth not on")
            throw BluetoothException.BluetoothOffException()
        }

        // The flag is set before starting, so if startScanning throws, the flag stays true and
        // later addListener calls return early.
        setScanning(true)
        startScanning()
    }

    override fun removeListener(listener: BluetoothScanner.Listener) {
        listeners -= listener

        if (!isScanning()) return

        // With Bluetooth off the scan is not stopped and the flag stays true.
        if (isBluetoothEnabled && listeners.isEmpty()) {
            stopScanning()
            setScanning(false)
        }
    }

    /**
     * Throws on every read when the service has no adapter, including from isBluetoothEnabled.
     */
    val adapter: BluetoothAdapter
        get() = bluetoothService.getAdapter() ?: throw BluetoothException.AdapterNotFoundException()

    open val isBluetoothEnabled: Boolean
        get() = adapter.isEnabled

    @Throws(BluetoothException::class)
    abstract fun startScanning()

    abstract fun stopScanning()

    fun createLogContext(device: BluetoothDevice): BufferedLogContext =
        logContextFactory.createForLevel(device.name, LogLevel.Info)

    fun notifyDeviceFound(device: BluetoothDevice, rssi: Int) {
        // Devices without a name or address are dropped before logging, since the log context is
        // keyed by name.
        if (device.name == null || device.address == null) return

        createLogContext(device).logValue(rssi.toString())

        listeners.forEach { it.onDeviceFound(device, rssi) }
    }

    open fun setScanning(scanning: Boolean) {
        this.scanning = scanning
    }
}
