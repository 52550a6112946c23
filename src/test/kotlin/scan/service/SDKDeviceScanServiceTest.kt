/*
 * Tests SDKDeviceScanService, which turns a ScannerService's LiveData of ScanState values into
 * ScanResultListener callbacks. A stub scanner exposes a MutableLiveData and counts stop calls. A
 * listener records each callback as a line in heard, so each test compares the full sequence of
 * callbacks.
 */
package scan.service

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device.sdk.SdkDeviceId
import app.device2.ConnectionStrength
import app.device2.Device
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.device2.ScanData
import app.dispatcher.DispatcherProvider
import app.listener.ScanResultListener
import app.logging.LogContextFactory
import app.logging.Logger
import app.scan.ScanErrorInfo
import app.state2.DeviceError
import app.state2.ScanState
import app.viewmodel3.ScannerService
import kotlinx.coroutines.Dispatchers
import operation.Operation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pos.reader.ReaderModel

@RunWith(RobolectricTestRunner::class)
class SDKDeviceScanServiceTest {
    /**
     * scan does nothing, so states only change when a test sets them. getScanData throws, so no
     * test here may request scan data.
     */
    private val scanner = object : ScannerService {
        val states = MutableLiveData<ScanState<Device>>()
        var stops = 0
        override val devices: LiveData<ScanState<Device>> = states
        override fun getScanData(device: Device): LiveData<Operation<DeviceError, ScanData>> = throw UnsupportedOperationException()
        override fun scan(duration: Long) {}
        override fun stop() { stops++ }
    }
    private val heard = mutableListOf<String>()
    private val listener = object : ScanResultListener {
        override fun onResults(devices: List<pos.reader.Device>) {
            // Each device's id must be an SdkDeviceId. Each device is recorded as name/type/id.
            heard += devices.joinToString(prefix = "results ") { "${it.name}/${it.type}/${(it.id as SdkDeviceId).id.value}" }
        }
        override fun onFailure(errorType: ScanErrorInfo.ScanErrorType, message: String?) { heard += "failure $errorType $message" }
        override fun onComplete() { heard += "complete" }
    }
    /**
     * Every dispatcher is Main, so the service's work runs when Robolectric's main looper is
     * idled.
     */
    private val service = SDKDeviceScanService(scanner, DispatcherProvider { Dispatchers.Main }, LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    }))

    /**
     * Idling the looper after startScan lets the service attach to the states. Each state set
     * after that is delivered synchronously.
     */
    private fun scanAndThen(vararg states: ScanState<Device>) {
        service.startScan(listener, 1000)
        shadowOf(Looper.getMainLooper()).idle()
        states.forEach { scanner.states.value = it }
    }

    @Test
    fun devicesFoundReachTheListenerUntilTheScanEnds() {
        val qpos = NormalDevice(DeviceId("MPOS-1"), "MPOS-1", DeviceType.Qpos, ConnectionStrength(-50))
        val albelor = NormalDevice(DeviceId("SR-2"), "SR-2", DeviceType.AlbeLor, ConnectionStrength(-60))
        // The first two states are reported as results. The second one's false flag ends the scan
        // with complete, so the third state produces no callback.
        scanAndThen(ScanState.SuccessState(listOf(qpos), true), ScanState.SuccessState(listOf(qpos, albelor), false),
            ScanState.SuccessState(listOf(qpos), false))

        // Each DeviceType maps to the ReaderModel of the same name.
        assertEquals(listOf(
            "results MPOS-1/${ReaderModel.Qpos}/MPOS-1",
            "results MPOS-1/${ReaderModel.Qpos}/MPOS-1, SR-2/${ReaderModel.AlbeLor}/SR-2",
            "complete",
        ), heard)
    }

    @Test
    fun aFailedScanIsReportedOnceAndStopsTheScanners() {
        // The PermissionNotGiven error is reported as PermissionMissing with the same permission
        // list, followed by complete.
        scanAndThen(ScanState.ScanFailure(ScanState.ErrorType.PermissionNotGiven(listOf("BLUETOOTH_SCAN")), "denied"),
            ScanState.SuccessState(emptyList(), false))

        assertEquals(listOf("failure ${ScanErrorInfo.ScanErrorType.PermissionMissing(listOf("BLUETOOTH_SCAN"))} denied", "complete"), heard)
        // A failed scan stops the scanner exactly once.
        assertEquals(1, scanner.stops)
    }
}
