package app.api

import android.os.Bundle
import androidx.lifecycle.LiveData
import app.card.reader.SmartPosError
import operation.Operation

/**
 * The terminal's printer: images are added with their format (offset, width, height) and printed
 * together by startPrint, whose operation ends when the device reports the print.
 */
interface Printer {
    fun startPrint(): LiveData<Operation<SmartPosError, Unit>>

    /**
     * Only queues the image; nothing reaches paper until startPrint is called.
     */
    fun addImage(format: Bundle, bitmapBytes: ByteArray)
}
