/*
 * Readiness provider whose results stream carries operations typed by PrepareForProcessingError
 * and ConfigurableReader.
 */
package app.emv.reader

import androidx.lifecycle.LiveData
import app.status.Readiness
import reader.config.ConfigurableReader
import operation.Operation

interface ReaderProcessor : Readiness {
    val results: LiveData<Operation<PrepareForProcessingError, ConfigurableReader>>
}
