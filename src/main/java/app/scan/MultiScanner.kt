/*
 * Combines several Scanners into one: scan and stop are passed on to each added scanner, and their
 * results are folded into a single merged ScanState. Each addScanner builds a new mediator that
 * merges the previous combined stream with the new scanner's results. That mediator then becomes
 * the only source of results, so the LiveData returned by getResults stays the same object while
 * scanners are added.
 */
package app.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.device2.ScanData
import app.livedata.observeTwo
import app.scanner.Scanner
import app.state2.ScanState

class MultiScanner: Scanner {

    private val scanners: MutableList<Scanner> = ArrayList()

    private val results: MediatorLiveData<ScanState<ScanData>> = MediatorLiveData()

    /**
     * Seeded with idle so the first chained merge has a value for the previous side.
     */
    private var current: MediatorLiveData<ScanState<ScanData>> = MediatorLiveData<ScanState<ScanData>>().apply {
        value = ScanState.IdleState()
    }

    override fun getResults(): LiveData<ScanState<ScanData>> = results

    override fun stop() {
        scanners.forEach { it.stop() }
    }

    override fun scan(duration: Long) {
        scanners.forEach {
            it.scan(duration)
        }
    }

    fun addScanner(scanner: Scanner) {
        // Detach the old chain before replacing it, so results follows only the newest, complete
        // chain.
        results.removeSource(current)
        // Chain the previous combined source with the new scanner's results
        current = MediatorLiveData<ScanState<ScanData>>().apply {
            observeTwo(current, scanner.getResults()) { b, newScanResult ->
                value = merge(b!!, newScanResult)
            }
        }
        results.addSource(current) {
            results.value = it
        }
        scanners += scanner
    }

    private fun merge(a: ScanState<ScanData>?, b: ScanState<ScanData>?): ScanState<ScanData> {
        return when {
            // A failure on either side wins, with a checked first.
            a is ScanState.ScanFailure<ScanData> -> a
            b is ScanState.ScanFailure<ScanData> -> b
            a is ScanState.IdleState<ScanData> && b is ScanState.IdleState<ScanData> -> ScanState.IdleState()
            else -> {
                // A non-success side adds nothing. Success of 2 items that is scanning, merged
                // with idle, gives those 2 items and scanning true; finished successes of 1 and 2
                // items give 3 items and scanning false.
                var scanning = false
                val items: MutableList<ScanData> = ArrayList()
                if (a is ScanState.SuccessState<ScanData>) {
                    items.addAll(a.list)
                    scanning = a.scanning
                }
                if (b is ScanState.SuccessState<ScanData>) {
                    items += b.list
                    scanning = scanning || b.scanning
                }
                ScanState.SuccessState(items, scanning)
            }
        }
    }
}
