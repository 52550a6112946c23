package start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Presented

/**
 * The phone's Bluetooth radio under Robolectric: it hands the devices in reach
 * (standin.Presented.devices: name, address, rssi) to Android's Bluetooth scans as the radio would
 * hear them: once to each BLE scan callback newly registered with the LE scanner, and once in each
 * classic discovery, as ACTION_FOUND broadcasts. [deliver] runs on the main thread, from
 * DartSide.runUntil's loop (or a test's).
 */
object Radio {
    /**
     * Callbacks that have already heard the devices; each registration hears each device once.
     */
    private val servedCallbacks = mutableSetOf<ScanCallback>()
    private var discoveryServed = false

    @Suppress("DEPRECATION")
    fun deliver() {
        // With no adapter, or Bluetooth off, no scan hears anything.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!adapter.isEnabled) return
        adapter.bluetoothLeScanner?.let { leScanner ->
            val callbacks = shadowOf(leScanner).scanCallbacks
            // Unregistered callbacks are dropped, so a callback registered again later is served
            // again.
            servedCallbacks.retainAll(callbacks)
            for (callback in callbacks - servedCallbacks) {
                servedCallbacks += callback
                inReach(adapter).forEach { (device, rssi) ->
                    val result = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
        // A discovery that has ended is forgotten, so the next one is served afresh.
        if (!adapter.isDiscovering) {
            discoveryServed = false
        } else if (!discoveryServed) {
            // One broadcast per device per discovery, however long isDiscovering stays true.
            discoveryServed = true
            // EXTRA_RSSI goes as a short, as in Android's own ACTION_FOUND broadcasts.
            inReach(adapter).forEach { (device, rssi) ->
                RuntimeEnvironment.getApplication().sendBroadcast(
                    Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
                )
            }
        }
    }

    /** The devices in reach, named, each with its signal (-60 dBm when the input gives none). */
    private fun inReach(adapter: BluetoothAdapter): List<Pair<BluetoothDevice, Int>> =
        Presented.devices.map { named ->
            val device = adapter.getRemoteDevice(named[1])
            // The name is set on the device itself, so scan results and broadcasts carry it.
            shadowOf(device).setName(named[0])
            // A missing or non-numeric third column gives -60.
            device to (named.getOrNull(2)?.toIntOrNull() ?: -60)
        }
}
