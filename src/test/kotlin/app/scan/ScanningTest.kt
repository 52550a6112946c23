/*
 * Runs the device scanners against Robolectric's Bluetooth, location and package shadows, with
 * Presented listing the devices in reach. whenEnded keeps the main looper and Radio running until
 * a scan reports failure or a success that is no longer scanning, giving up after five seconds.
 * Scanners come either from the AppModule Koin graph with one installer per name prefix, or
 * straight from ScannerFactory. The tests cover prefix filtering over LE and classic discovery,
 * the smart POS device service, Bluetooth going off, two scanners sharing one BleScanner, and the
 * kind reported for each failure.
 */
package app.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.LiveData
import app.bluetooth.ScannerFactory
import app.card.reader.SelderixDeviceServiceConnector
import app.card.reader.ServiceConnection2
import app.device2.Device
import app.device2.DeviceType
import app.di2.AppModule
import app.logging.LogContextFactory
import app.logging.Logger
import app.permission.ContextPermissionChecker
import app.scanner.ScannerInstaller
import app.scanner.ScannerService
import app.scanner.SmartPosScanner
import app.state2.ScanState
import bluetooth.scanner.BleScanner
import bluetooth.scanner.BluetoothScanner
import bluetooth.scanner.BluetoothService
import bluetooth.scanner.DefaultBluetoothService
import bluetooth.scanner.NamePrefixFilterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Radio
import standin.Presented

@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })

    @After
    fun nothingInReach() {
        // Presented.devices is global, so it is cleared after each test so that no devices carry
        // over into the next one.
        Presented.devices = emptyList()
    }

    /** The scanner service of the SDK container (di2), with the QPOS ("MPOS") and Albelor ("SR") scanners installed. */
    private fun bluetoothScanners(): ScannerService {
        // Each installer is a single under its own named qualifier, so the MPOS and SR installers
        // exist side by side.
        fun installer(prefix: String) = module {
            single<ScannerInstaller>(named(prefix)) {
                ScannerInstaller { it.addScanner(get<ScannerFactory>().createScanner(get<NamePrefixFilterFactory>().createPrefixFilter(prefix))) }
            }
        }
        return koinApplication {
            androidContext(context)
            modules(AppModule.module, module { single { logs } }, installer("MPOS"), installer("SR"))
        }.koin.get()
    }

    /** Lets the main looper and the radio run until the scan has ended; its last state. */
    private fun <T> LiveData<ScanState<T>>.whenEnded(): ScanState<T> {
        var last: ScanState<T>? = null
        observeForever { last = it }
        val deadline = System.currentTimeMillis() + 5000
        // The loop runs while nothing has arrived or the last state is a success that is still
        // scanning; a failure or a finished success ends it.
        while (last !is ScanState.ScanFailure && (last as? ScanState.SuccessState)?.scanning != false) {
            // After 5000 ms without an ending this throws IllegalStateException naming the last
            // state seen.
            check(System.currentTimeMillis() < deadline) { "the scan did not end: $last" }
            shadowOf(Looper.getMainLooper()).idle()
            Radio.deliver()
            Thread.sleep(5)
        }
        return last!!
    }

    /**
     * Compares name and type pairs as a set, so order and addresses do not matter; it fails on a
     * ScanFailure.
     */
    private fun ScanState<Device>.found() = (this as ScanState.SuccessState).list.map { it.name to it.type }.toSet()

    private val readers = setOf("MPOS-1234" to DeviceType.Qpos, "SR-77" to DeviceType.AlbeLor)

    @Test
    fun qposAndAlbelorReadersAreFoundByNamePrefixOverLowEnergyAndClassicDiscovery() {
        // "Headphones" matches neither prefix and must not be found; both MPOS names are found as
        // Qpos.
        Presented.devices = listOf(
            listOf("MPOS-1234", "00:11:22:33:44:55", "-50"),
            listOf("MPOS-5678", "00:11:22:33:44:88"),
            listOf("SR-77", "00:11:22:33:44:66"),
            listOf("Headphones", "00:11:22:33:44:77"),
        )
        // The same devices must be found with the LE feature on and off; each pass builds a fresh
        // service from a new Koin graph.
        for (lowEnergy in listOf(true, false)) {
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, lowEnergy)
            val service = bluetoothScanners()
            service.scan(300)
            assertEquals(readers + ("MPOS-5678" to DeviceType.Qpos), service.devices.whenEnded().found())
        }
    }

    @Test
    fun theTerminalFindsItselfWhenItsDeviceServiceIsInstalled() {
        fun scan(): ScanState<Device> {
            // This scanner finds the terminal itself through its device service rather than by
            // radio.
            val scanner = SmartPosScanner(ServiceConnection2(SelderixDeviceServiceConnector(context, logs)), logs)
            val service = DeviceScanner.Factory().apply { addScanner(scanner) }.build(logs)
            service.scan(300)
            return service.devices.whenEnded()
        }
        assertEquals(setOf("SMART-POS" to DeviceType.SmartPos), scan().found())

        // Once the service action cannot be bound, the scan still ends as a success, but with no
        // devices.
        shadowOf(context).declareActionUnbindable(SelderixDeviceServiceConnector.SERVICE_ACTION)
        assertEquals(emptySet<Any>(), scan().found())
    }

    @Test
    fun bluetoothOffIsReportedAndTheNextScanStartsAgain() {
        Presented.devices = listOf(listOf("MPOS-1234", "00:11:22:33:44:55"), listOf("SR-77", "00:11:22:33:44:66"))
        val service = bluetoothScanners()
        // Bluetooth goes off while a scan runs.
        service.scan(300)
        // Bluetooth goes off mid-scan; the test only waits for that scan to end and does not check
        // its result.
        shadowOf(adapter).setEnabled(false)
        service.devices.whenEnded()

        service.scan(300)
        val off = service.devices.whenEnded() as ScanState.ScanFailure
        // A scan started while Bluetooth is off fails as UnavailableType.
        assertEquals(ScanState.ErrorType.UnavailableType, off.type)

        shadowOf(adapter).setEnabled(true)
        service.scan(300)
        // After Bluetooth is enabled again, the same service finds both readers.
        assertEquals(readers, service.devices.whenEnded().found())
    }

    /** A Bluetooth scanner service for names with the prefix, over a BLE scanner of its own or the one given. */
    private fun scannerService(prefix: String, scanner: BluetoothScanner = BleScanner(DefaultBluetoothService(), logs)) =
        ScannerFactory(context, scanner, ContextPermissionChecker(context), logs)
            .createScanner(NamePrefixFilterFactory().createPrefixFilter(prefix))

    @Test
    fun aScanEndsWhileAnotherOnTheSameScannerGoesOn() {
        Presented.devices = listOf(listOf("MPOS-1234", "00:11:22:33:44:55"))
        val shared = BleScanner(DefaultBluetoothService(), logs)
        val albelor = scannerService("SR", shared)
        // The SR scan runs for 10 s on the shared BleScanner while the 200 ms MPOS scan ends
        // first.
        albelor.scan(10_000)
        val qpos = scannerService("MPOS", shared)
        qpos.scan(200)
        // Only MPOS names reach the MPOS scanner, although both share one BleScanner.
        assertEquals(listOf("MPOS-1234"), (qpos.getResults().whenEnded() as ScanState.SuccessState).list.map { it.name })
        albelor.stop()
    }

    @Test
    fun eachFailureIsReportedAsItsKind() {
        fun failure(bluetooth: BluetoothService = DefaultBluetoothService()): ScanState.ErrorType {
            val service = scannerService("MPOS", BleScanner(bluetooth, logs))
            service.scan(300)
            return (service.getResults().whenEnded() as ScanState.ScanFailure).type
        }
        // Delegation keeps DefaultBluetoothService for everything except getAdapter, which returns
        // null.
        val noAdapter = object : BluetoothService by DefaultBluetoothService() {
            override fun getAdapter(): BluetoothAdapter? = null
        }
        assertEquals(ScanState.ErrorType.UnsupportedType, failure(noAdapter))

        val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location turned off also counts as UnsupportedType; it is turned back on so the
        // permission case that follows is checked on its own.
        shadowOf(location).setLocationEnabled(false)
        assertEquals(ScanState.ErrorType.UnsupportedType, failure())
        shadowOf(location).setLocationEnabled(true)

        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val missing = failure() as ScanState.ErrorType.PermissionNotGiven
        // The denied BLUETOOTH_CONNECT appears in the list of permissions needed.
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in missing.listPermissionNeeded)
    }
}
