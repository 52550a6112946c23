/*
 * Prints blank bitmaps with SmartPosPrinter over a device-service connection under Robolectric and
 * checks the errors that come back. print builds a new connection and printer on each call, so
 * each print binds the service on its own and must release that binding. Setting Presented.card to
 * a printer fault makes the next print fail with that fault.
 */
package app.card.reader

import operation.await
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import app.emv.toBundle
import app.logging.LogContextFactory
import app.logging.Logger
import app.selderix.pin.PrinterError
import app.selderix.pin.toPrinterError
import operation.Operation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Presented

@RunWith(RobolectricTestRunner::class)
class SmartPosPrinterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })

    @After
    fun presentNothing() {
        Presented.card = emptyMap()
    }

    /**
     * The bitmap is width pixels wide and 80 high: 300 prints, and 385 is refused as too wide.
     */
    private fun print(width: Int): Operation<SmartPosError, Unit> {
        val connection = ServiceConnection2(SelderixDeviceServiceConnector(context, logs))
        // Map<String, Any>::toBundle is passed to the printer as its map-to-Bundle converter.
        val printer = SmartPosPrinter(connection, logs, BitmapFactory(), Map<String, Any>::toBundle)
        return printer.print(Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888)).await()
    }

    /** The print's outcome, once the terminal thread has answered. */
    private fun errorOf(result: Operation<SmartPosError, Unit>) = (result as Operation.Error).error

    @Test
    fun printsThroughTheDeviceServiceAndReportsItsFaults() {
        assertTrue(print(300) is Operation.Success)
        // Each print releases its binding.
        assertTrue(shadowOf(context).boundServiceConnections.isEmpty())

        Presented.card = mapOf("printer" to "paperended")
        val fault = errorOf(print(300))
        assertEquals(SmartPosError.ERROR_PAPERENDED, fault)
        // toPrinterError maps the reader's SmartPosError onto the printer's own error type.
        assertEquals(PrinterError.PAPERENDED_ERROR, toPrinterError(fault))
    }

    @Test
    fun aTooWideImageOrAnUnboundServiceFailsBeforePrinting() {
        assertEquals(SmartPosError.ERROR_BITMAP_MAX_WIDTH_EXCEEDED, errorOf(print(385)))

        // From here Robolectric fails any bind to this action, so the print ends with
        // ERROR_CONNECTION instead of printing.
        shadowOf(context).declareActionUnbindable(SelderixDeviceServiceConnector.SERVICE_ACTION)
        assertEquals(SmartPosError.ERROR_CONNECTION, errorOf(print(300)))
    }
}
