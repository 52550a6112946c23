/*
 * Declares a Readiness source whose abort result arrives as LiveData of an Operation.
 */
package app.abort

import androidx.lifecycle.LiveData
import app.status.Readiness
import operation.Operation
import reader.error.ReaderError

interface AbortableLiveSource : Readiness {

    fun abort(): LiveData<Operation<ReaderError, Unit>>
}
