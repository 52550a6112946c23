/*
 * Sends a bitmap to the SmartPos printer built by SelderixSdkFactory and turns the resulting
 * LiveData stream into one PrintCallback call. observeResult ignores Loading states and, on the
 * first Error or Success, calls back once and detaches. Errors are translated with toPrinterError
 * before reaching the callback.
 */
package app.selderix.pin

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.card.reader.SmartPosError
import app.card.reader.SmartPosPrinter
import operation.Operation

class BitmapPrinter(context: Context) {
    private val printer: SmartPosPrinter = SelderixSdkFactory.createSdk(context)

    fun observeResult(result: LiveData<Operation<SmartPosError, Unit>>, callback: PrintCallback) {

    // observeForever has no lifecycle owner, so nothing removes this observer but itself. It does
    // so only on Error or Success, and LiveData requires this call on the main thread.
    result.observeForever(object : Observer<Operation<SmartPosError, Unit>> {
        override fun onChanged(it: Operation<SmartPosError, Unit>) {
            when (it) {
                is Operation.Error -> {
                    callback.onError(toPrinterError(it.error))
                    result.removeObserver(this)
                }

                is Operation.Loading -> {
                    // Ignore
                }

                is Operation.Success -> {
                    callback.onSuccess()
                    result.removeObserver(this)
                }
            }
        }
    })
}
    fun print(bitmap: Bitmap, callback: PrintCallback) {
        observeResult(printer.print(bitmap), callback)
    }

}
