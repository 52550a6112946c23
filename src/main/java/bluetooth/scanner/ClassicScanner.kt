/*
 * Runs classic Bluetooth discovery for the base scanner and learns its results from broadcasts.
 * Starting registers one receiver for the found, started and finished actions, then begins
 * discovery. Found devices go through notifyDeviceFound, and each finished round starts another
 * while Bluetooth is on. Scanning continues until stopScanning unregisters the receiver and
 * cancels discovery.
 */
package bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel

class ClassicScanner(
    private val applicationContext: Context,
    bluetoothService: BluetoothService,
    logContextFactory: LogContextFactory
) : BaseBluetoothScanner(bluetoothService, logContextFactory) {

    val name: String = "NormalBluetooth Scanner"

    override val logger: BufferedLogContext =
        logContextFactory.createForLevel(name, LogLevel.Info)

    private val receiver = DiscoveryReceiver()

    override fun startScanning() {
        logger.logValue("Starting scan")

        val foundFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        val startedFilter =
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        val finishedFilter =
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

        applicationContext.registerReceiver(receiver, startedFilter)
        applicationContext.registerReceiver(receiver, finishedFilter)
        applicationContext.registerReceiver(receiver, foundFilter)

        adapter.startDiscovery()
    }

    override fun stopScanning() {
        try {
            // Unregistering removes every filter registered for this receiver; catching the
            // failure lets cancelDiscovery run even when nothing was registered.
            applicationContext.unregisterReceiver(receiver)
        } catch (exception: Exception) {
            // the receiver may not be registered
        }

        adapter.cancelDiscovery()
    }

    inner class DiscoveryReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Without an RSSI extra, the default Short.MIN_VALUE, -32768, is passed on as
                    // the signal strength.
                    val rssi = intent.getShortExtra(
                        BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE
                    )

                    // A broadcast without a device extra is dropped.
                    device?.also { notifyDeviceFound(it, rssi.toInt()) }
                }

                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Each discovery round ends by itself, so restarting it here keeps the scan
                    // going; the check stops the restarts once Bluetooth is off.
                    if (isBluetoothEnabled) {
                        adapter.startDiscovery()
                    }
                }
            }
        }
    }
}
