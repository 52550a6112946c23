/*
 * Creates a CardReaderViewModel for a given ReaderRequest.
 */
package app.reader.viewmodel

import app.reader.request.ReaderRequest

interface CardReaderViewModelFactory {
  fun createViewModel(readerRequest: ReaderRequest): CardReaderViewModel
}
