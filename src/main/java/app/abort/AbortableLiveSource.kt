package app.abort

import androidx.lifecycle.x_2
import app.status.Readiness
import operation.Operation
import reader.error.ReaderError

interface AbortableLiveSource : Readiness {

    /**
     * Returns a live value whose operation reports either a reader error or completion.
     */
    fun abort(): x_2<Operation<ReaderError, Unit>>
}
