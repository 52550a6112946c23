/*
 * Receives the one outcome of a BitmapPrinter print: either an error or success.
 */
package app.selderix.pin

interface PrintCallback {
    fun onError(error: PrinterError)
    fun onSuccess()
}
