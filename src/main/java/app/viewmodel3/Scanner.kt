package app.viewmodel3

import androidx.lifecycle.LiveData
import app.device2.ScanData
import app.state2.ScanState

/**
 * Use a [Scanner] to configure and control a device discovery.
 *
 */
interface Scanner {

    /**
     * Starts a scan that ends after [duration] milliseconds.
     */
    fun scan(duration: Long)

    /**
     * Cancel the scan.
     */
    fun stop()

    /**
     * Current [ScanState] of the scan.
     */
    fun getResults(): LiveData<ScanState<ScanData>>
}
