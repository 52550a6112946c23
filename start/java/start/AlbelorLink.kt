package start

import albelor.standin.AlbelorReader
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.Presented
import java.io.IOException
import java.util.UUID

/**
 * Robolectric's Bluetooth device with the far end of its RFCOMM sockets (robolectric.properties):
 * each socket is new, and for a device in reach (standin.Presented.devices) whose name starts with
 * "SR" the Albelor reader stand-in answers on it while it is open; any other device refuses the link.
 */
@Implements(BluetoothDevice::class)
class AlbelorLink : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val link = shadowOf(socket)
        // Rows of Presented.devices are name, address, rssi; the address matches ignoring case and
        // the first matching row gives the name.
        val name = Presented.devices.firstOrNull { it.getOrNull(1).equals(device.address, ignoreCase = true) }?.first()
        if (name != null && name.startsWith("SR")) {
            var opened = false
            // The reader reads what the app writes (outputStreamSink) and writes what the app
            // reads (inputStreamFeeder).
            AlbelorReader(name, device.address).start(link.outputStreamSink, link.inputStreamFeeder) {
                // Before the first connect the reader keeps waiting; once the socket has been seen
                // connected, it stops when the socket closes.
                if (socket.isConnected) opened = true
                !opened || socket.isConnected
            }
        } else {
            // connect() then throws this IOException.
            link.setConnectException(IOException("No reader answers at ${device.address}"))
            socket.close()
        }
        return socket
    }
}
