/*
 * Prints bitmaps on the SmartPos printer reached through a ServiceConnection2. Each print connects
 * first, runs the print only after the connection succeeds, and disconnects when the chain emits.
 * connect registers a one-shot listener that stores the DeviceServiceClient in the service field
 * and completes the returned LiveData. printBitmap reads that field and also checks that the
 * connection is still live.
 */
package app.card.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.image.compressToByteArray
import app.logging.LogContextFactory
import app.logging.LogLevel
import device.service.DeviceServiceClient
import operation.Operation
import operation.peekOperation
import operation.flatMapSuccess
import operation.postEmptySuccess
import operation.postError

internal class SmartPosPrinter(
        val connection: ServiceConnection2,
        private val logContextFactory: LogContextFactory,
        private val bitmapFactory: BitmapFactory,
        private val bitmapFormatFactory: (Map<String, Any>) -> Bundle
) {

    companion object

    private val logger = logContextFactory.createForLevel(name = "SmartPosSelderixHardwarePrinter", logLevel = LogLevel.Info, tag = "--------------------------------------------------")

    /**
     * Set by a successful connect and never cleared, so it can outlive the connection it came
     * from.
     */
    private var service: DeviceServiceClient? = null

    fun connect(): LiveData<Operation<SmartPosError, Unit>> {
        // Starts as Loading and gets one result, because the listener removes itself on whichever
        // callback comes first.
        val operation = MutableLiveData<Operation<SmartPosError, Unit>>(Operation.Loading())
        val listener = object : ServiceConnection2.Listener {

            override fun onDisconnected() {
                logger.start("onDisconnected called") {
                    logMessage("Completing connection operation with failure")
                }
                connection.removeListener(this)
                operation.postError(SmartPosError.ERROR_CONNECTION)
            }

            override fun onConnected(service: DeviceServiceClient) {
                logger.start("OnConnected called") {
                    logMessage("Completiong connection operation with success")
                    withChild {
                        logMessage("Service: $service")
                    }
                }
                this@SmartPosPrinter.service = service
                connection.removeListener(this)
                operation.postEmptySuccess()
            }

        }
        // Added before connect because connect can report within the call, when the binder is
        // unavailable or the connection already exists; a listener added later would miss that
        // result.
        this.connection.addListener(listener)
        this.connection.connect()
        return operation
    }

    fun print(bitmap: Bitmap) = withConnection {
        printBitmap(bitmap)
    }

    private fun printBitmap(bitmap: Bitmap): LiveData<Operation<SmartPosError, Unit>> {
        // 384 px is the printable width; narrower images are centred through the offset
        if (bitmap.width > 384) {
            return MutableLiveData<Operation<SmartPosError, Unit>>(Operation.Error(SmartPosError.ERROR_BITMAP_MAX_WIDTH_EXCEEDED))
        }
        // Both checks are needed: service stays set after a disconnect, so only isConnected shows
        // that the link has dropped.
        val service = this.service ?: return MutableLiveData<Operation<SmartPosError, Unit>>(Operation.Error(SmartPosError.ERROR_UNKNOWN))
        if (!this.connection.isConnected) {
            return MutableLiveData<Operation<SmartPosError, Unit>>(Operation.Error(SmartPosError.ERROR_UNKNOWN))
        }
        val result = try {
            // Example: a 300 px wide image gets offset (384 - 300) / 2 = 42; bitmapFormatFactory
            // turns the map into the Bundle that addImage takes.
            service.printer.addImage(
                    bitmapFormatFactory(
                            mapOf(
                                    "offset" to (384 - bitmap.width) / 2,
                                    "width" to bitmap.width,
                                    "height" to bitmap.height
                            )
                    ),
                    bitmap.compressToByteArray(quality = 100)
            )
            service.printer.startPrint()
        } catch (ex: DeviceServiceClient.BinderException) {
            null
        }
        // A BinderException from addImage or startPrint leaves result null, which is reported as
        // ERROR_UNKNOWN.
        return result ?: MutableLiveData<Operation<SmartPosError, Unit>>(Operation.Error(SmartPosError.ERROR_UNKNOWN))
    }

    private fun withConnection(action: () -> LiveData<Operation<SmartPosError, Unit>>): LiveData<Operation<SmartPosError, Unit>> {
        // Runs the action only after connect succeeds; disconnect is called from peekOperation on
        // what the chain emits.
        return connect().flatMapSuccess { action() }.peekOperation { disconnect() }
    }

    fun disconnect() {
        logger.logValue("Requested: disconnect")
        // Acts only on a live connection; when not connected, connection is null, so no listener
        // is added and nothing is unbound.
        val connection = this.connection.takeIf { it.isConnected }
        // ServiceConnection2.disconnect always notifies its listeners within the call, so this
        // listener removes itself during the disconnect below.
        val listener = object : ServiceConnection2.Listener {

            override fun onDisconnected() {
                this@SmartPosPrinter.logger.start("onDisconnected called") {
                    logMessage("Completing disconnection operation with success")
                }
                connection?.removeListener(this)
            }

            override fun onConnected(service: DeviceServiceClient) {
                //No op
            }

        }
        connection?.addListener(listener)
        connection?.disconnect()
    }

}
