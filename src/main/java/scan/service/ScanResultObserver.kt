/*
 * Relays scan states from the LiveData to a ScanResultListener. Each success passes on the mapped
 * device list. Once scanning has stopped or failed, the observer detaches itself and reports
 * completion, and a failure also stops the scanner service.
 */
package scan.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.device2.Device
import app.listener.ScanResultListener
import app.mapping.mapCardReader
import app.mapping.toScanErrorType
import app.state2.ScanState

class ScanResultObserver constructor(
    private val listener: ScanResultListener,
    private val liveData: LiveData<ScanState<Device>>,
    private val service: SDKDeviceScanService,
) : Observer<ScanState<Device>> {
    override fun onChanged(aScannerResult: ScanState<Device>) {
        when (aScannerResult) {
            is ScanState.SuccessState -> {
                val cardReaderDevices = aScannerResult.list.map {
                    it.mapCardReader()
                }

                listener.onResults(cardReaderDevices)
                // Results are sent before this check, so the final batch reaches the listener
                // before onComplete.
                if (!aScannerResult.scanning) {
                    liveData.removeObserver(this)
                    listener.onComplete()
                }
            }

            is ScanState.ScanFailure -> {
                // Detaching first means no later state reaches this listener after onFailure and
                // onComplete.
                liveData.removeObserver(this)
                listener.onFailure(aScannerResult.type.toScanErrorType(), aScannerResult.message)
                listener.onComplete()
                service.scannersService.stop()
            }

            is ScanState.IdleState -> {
            }
        }
    }
}
