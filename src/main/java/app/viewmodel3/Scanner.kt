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
     * Sets the timeout of the scan in milliseconds.
     */
    fun setTimeout(ms: Long)

    /**
     * Cancel the scan.
     */
    fun cancel()

    /**
     * Current [ScanState] of the scan.
     */
    val state: LiveData<ScanState<ScanData>>
}
