package bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothException
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the listener set and scanning flag shared by the BLE and classic scanners; subclasses only
 * start and stop the hardware scan.
 */
abstract class BaseBluetoothScanner(
    val bluetoothService: BluetoothService,
    private val logContextFactory: LogContextFactory
) : BluetoothScanner {

    /**
     * Iterated on the Bluetooth callback thread while scanner services add and remove themselves
     * from the main thread and from their timers, so iteration works on a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<BluetoothScanner.Listener>()

    private var scanning: Boolean = false

    override fun isScanning(): Boolean = scanning

    abstract val logger: BufferedLogContext

    @Synchronized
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

        // The flag is set once the scan has started, so a start that throws can be tried again.
        startScanning()
        setScanning(true)
    }

    @Synchronized
    override fun removeListener(listener: BluetoothScanner.Listener) {
        listeners -= listener

        if (!isScanning()) return

        // With Bluetooth off there is no scan left to stop, but the flag is cleared all the same,
        // so the next listener starts a new scan.
        if (listeners.isEmpty()) {
            if (isBluetoothEnabled) stopScanning()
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
