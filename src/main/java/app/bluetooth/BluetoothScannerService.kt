/*
 * Runs timed Bluetooth scans for devices that pass a filter, and publishes them as ScanState
 * LiveData. scan() checks permissions and location, registers as a listener on the shared scanner,
 * and starts a coroutine timer that calls stop() when the duration ends. Each found device is
 * posted to the main thread and passes through a chain of MediatorLiveData: it is stored by
 * address, converted to ScanData, and wrapped in a SuccessState with the scanning flag.
 * Permission, location and adapter failures end in a ScanFailure instead.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.bluetooth.BluetoothException.BluetoothOffException
import app.bluetooth.BluetoothException.LocationOffException
import app.device2.ConnectionInterface
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.NormalDevice
import app.device2.ScanData
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.permission.PermissionChecker
import app.scanner.Scanner
import app.state2.ScanState
import app.state2.ScanState.IdleState
import app.state2.ScanState.ScanFailure
import app.state2.ScanState.SuccessState
import bluetooth.scanner.BluetoothDeviceFilter
import bluetooth.scanner.BluetoothScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lint's missing-permission check is off for the class; permissions are checked at run time by
 * hasPermissions, and SecurityException is caught where device data is read.
 */
@SuppressLint("MissingPermission")
class BluetoothScannerService(
    applicationContext: Context,
    private val scanner: BluetoothScanner,
    private val filter: BluetoothDeviceFilter,
    private val permissionChecker: PermissionChecker,
    logContextFactory: LogContextFactory,
) : Scanner, BluetoothScanner.Listener {
    /**
     * Serializes onDeviceFound calls, so filter checks and posts run one at a time.
     */
    private val lock: Any = Any()
    /**
     * Timer coroutine that ends the scan; stop() and a new scan both cancel it.
     */
    private var scanJob: Job? = null
    /**
     * True once any device is converted in this scan; stop() uses it to pick between an empty
     * result and re-sending the found devices.
     */
    private var foundDevices: Boolean = false
    /** Whether this service's own scan runs; the scanner it shares may run on for another service. */
    @Volatile
    private var scanning: Boolean = false
    private val context: Context = applicationContext
    private val logger: BufferedLogContext = logContextFactory.createForLevel(
        "BluetoothScannerService",
        logLevel = LogLevel.Info,
        tag = "--------------------------------------------------"
    )

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Holds only the latest device; each device is set on the main thread in turn, so none is
     * lost before the address map stores it.
     */
    private val deviceResults = MutableLiveData<AndroidBluetoothDeviceWithRSSI>()
    /**
     * Keyed by device address, so repeated reports of one device keep a single entry.
     */
    private val scanResultsMap = MediatorLiveData<MutableMap<String, AndroidBluetoothDeviceWithRSSI>>()

    private val resultsLiveData = MediatorLiveData<Map<DeviceId, ScanData>>()
    private val stateLiveData = MediatorLiveData<ScanState<ScanData>>().apply { value = IdleState() }
    private val state: LiveData<ScanState<ScanData>> = stateLiveData.map(::mapState)

    override fun getResults(): LiveData<ScanState<ScanData>> = state

    init {
        // Wires the chain: device, then map, then ScanData map, then state. MediatorLiveData
        // listens to its sources only while it has active observers, so the chain runs only while
        // getResults() is observed.
        scanResultsMap.addSource(deviceResults) { storeDevice(it) }
        resultsLiveData.addSource(scanResultsMap) { convertResults(it) }
        stateLiveData.addSource(resultsLiveData) { publishResults(it) }
    }

    override fun stop() {
        logger.logMessage("Bluetooth scan stopped")

        scanJob?.cancel()
        scanJob = null

        cancelScanner()

        if (!foundDevices) {
            stateLiveData.postValue(SuccessState(emptyList(), false))
        } else {
            // Re-posting the current results makes publishResults run again with scanning now
            // false, which gives a finished SuccessState holding the found devices.
            resultsLiveData.value?.let { results ->
                resultsLiveData.postValue(results)
            }
        }
    }

    override fun onDeviceFound(bluetoothDevice: BluetoothDevice, rssi: Int) {
        synchronized(lock) {
            if (!filter.matches(bluetoothDevice)) {
                return
            }

            try {
                logger.logMessage("Device found: ${bluetoothDevice.address} ${bluetoothDevice.name}")

                val found = AndroidBluetoothDeviceWithRSSI(bluetoothDevice, rssi)
                Handler(Looper.getMainLooper()).post { deviceResults.value = found }
            } catch (exception: SecurityException) {
                cancelScanner()

                ScanFailure<ScanData>(ScanState.ErrorType.PermissionNotGiven(requiredPermissions)).also(stateLiveData::postValue)
            }
        }
    }

    override fun scan(duration: Long) {
        logger.logMessage("Bluetooth scan started")

        // Set directly, so scan must run on the main thread.
        stateLiveData.value = SuccessState(emptyList(), true)

        if (hasPermissions()) {
            startScanningWithPermissionsGranted(duration)
        }else {
            // This is posted, so it lands after the SuccessState set above and becomes the final
            // state.
            ScanFailure<ScanData>(ScanState.ErrorType.PermissionNotGiven(requiredPermissions)).also(stateLiveData::postValue)
        }
    }

    private fun hasPermissions(): Boolean {
        return requiredPermissions.all(permissionChecker::hasPermission)
    }

    data class AndroidBluetoothDeviceWithRSSI(val device: BluetoothDevice, val rssi: Int)

    private fun toScanResult(result: AndroidBluetoothDeviceWithRSSI): ScanData {
        val device = buildDevice(result)
        val connection = ConnectionInterface.BluetoothConnection(result.device.address)

        return ScanData(device, connection)
    }

    private fun buildDevice(result: AndroidBluetoothDeviceWithRSSI): NormalDevice {
        return try {
            NormalDevice(
                DeviceId(result.device.address),
                result.device.name,
                BluetoothDeviceClassifier.classify(result.device),
                ConnectionStrength(result.rssi),
            )
        } catch (exception: SecurityException) {
            cancelScanner()

            ScanFailure<ScanData>(ScanState.ErrorType.PermissionNotGiven(requiredPermissions)).also(stateLiveData::postValue)

            // Rethrown, so conversion of the current map stops after the failure is posted.
            throw exception
        }
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From API 28 the manager reports location as a whole; before that, only the GPS provider
        // is checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    private fun ensureReady() {
        // Checked before the listener is added, so a location failure leaves the scanner untouched
        // and scanning false.
        if (!isLocationEnabled()) {
            throw LocationOffException()
        }

        scanner.addListener(this)
        scanning = true
        // Starts this scan with an empty map, which drops devices from the previous scan.
        scanResultsMap.value = hashMapOf()
    }

    private fun startScanningWithPermissionsGranted(duration: Long) {
        logger.logMessage("Device Scan started")

        // Stops an earlier scan's timer from ending this scan early.
        scanJob?.cancel()

        try {
            ensureReady()

            scanJob = scope.launch {
                delay(duration)

                // Cleared before stop() so that stop() does not cancel the coroutine it runs in.
                scanJob = null
                stop()
            }
        } catch (exception: BluetoothOffException) {
            logger.logMessage("Bluetooth feature is turned off")

            ScanFailure<ScanData>(ScanState.ErrorType.UnavailableType, "Bluetooth must be turned ON").also(stateLiveData::postValue)
            return
        } catch (exception: LocationOffException) {
            ScanFailure<ScanData>(ScanState.ErrorType.UnsupportedType, "Location must be turned ON").also(stateLiveData::postValue)
            return
        } catch (exception: BluetoothException) {
            // No Bluetooth adapter, or none for Low Energy: Bluetooth is not available here.
            ScanFailure<ScanData>(ScanState.ErrorType.UnsupportedType, exception.message).also(stateLiveData::postValue)
            return
        }

        // Reset only after a successful start; ensureReady's empty map converts to nothing, so the
        // flag stays false until a device arrives.
        foundDevices = false
    }

    private fun cancelScanner() {
        scanning = false
        scanner.removeListener(this)
    }

    private fun storeDevice(result: AndroidBluetoothDeviceWithRSSI) {
        val resultMap = scanResultsMap.value ?: hashMapOf()

        // A later report for the same address replaces the earlier one: readings of -60 then -55
        // for one address leave a single entry with -55.
        resultMap[result.device.address] = result

        scanResultsMap.value = resultMap
    }

    private fun convertResults(results: Map<String, AndroidBluetoothDeviceWithRSSI>) {
        val convertedResults = HashMap<DeviceId, ScanData>()

        // The whole map is converted on every new device, so each state carries every device seen
        // in this scan.
        results.forEach { (_, result) ->
            toScanResult(result).let { data ->
                foundDevices = true
                convertedResults[data.id] = data
            }
        }

        resultsLiveData.value = convertedResults
    }

    private fun publishResults(scanResults: Map<DeviceId, ScanData>) {
        val list = scanResults.values.toList()

        // Carries the current scanning flag, so results published after stop() are marked
        // finished.
        stateLiveData.value = SuccessState(list, scanning)
    }

    private fun mapState(result: ScanState<ScanData>): ScanState<ScanData> {
        // Builds new state objects and copies a SuccessState's list, so observers get a different
        // list object from the one stored.
        return when (result) {
            is SuccessState -> SuccessState(result.list.map { it }, result.scanning)
            is ScanFailure -> ScanFailure(result.type, result.message)
            is IdleState -> IdleState()
        }
    }

    companion object {
        /**
         * Computed once when the class loads: API 31 and above needs BLUETOOTH_SCAN and
         * BLUETOOTH_CONNECT; older versions need BLUETOOTH, BLUETOOTH_ADMIN and fine location.
         */
        private val requiredPermissions: List<String> = permissionList()

        private fun permissionList() : List<String> =  if (Build.VERSION.SDK_INT >= 31) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
