/*
 * Adapts a device-service IPrinter to the app's Printer interface. startPrint turns the printer's
 * callback listener into a LiveData that receives one of two Operation results: an empty success
 * when printing finishes, or an error built with SmartPosError.fromCode from the service's code.
 * addImage passes its format Bundle and bitmap bytes straight through, without logging.
 */
package app.emv

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.api.Printer
import app.card.reader.SmartPosError
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.IPrinter
import com.selderix.smartpos.deviceservice.aidl.PrinterListener
import operation.Operation
import operation.postEmptySuccess
import operation.postError

class PrinterAdapter(

    private val fallback: IPrinter,
    logContextFactory: LogContextFactory

) : Printer {

    private val log = logContextFactory.createForLevel(
        "SmartPos-PrinterAdapter",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    @Synchronized
    override fun startPrint(): LiveData<Operation<SmartPosError, Unit>> =
        MutableLiveData<Operation<SmartPosError, Unit>>().apply {

            fallback.startPrint(object : PrinterListener.Stub() {

                override fun onFinish() {
                    log.start("Called startPrint") { logStartPrintFinished() }
                    // this@apply is required because plain this inside the Stub refers to the
                    // listener object, not the LiveData.
                    this@apply.postEmptySuccess()
                }

                override fun onError(errorCode: Int) {
                    log.start("Called startPrint") { logStartPrintError(errorCode) }
                    this@apply.postError(SmartPosError.fromCode(errorCode))
                }

                private fun LogContext.logStartPrintError(errorCode: Int) =
                    withLowerChild { logMessage("Returning: $errorCode") }

                private fun LogContext.logStartPrintFinished() =
                    withLowerChild { logMessage("Returning: OK") }
            })
        }


    override fun addImage(format: Bundle, bitmapBytes: ByteArray) = fallback.addImage(format, bitmapBytes)

}
