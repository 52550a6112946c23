package app.pin

/**
 * A source of PIN entries for a reader without a PIN pad of its own: each entry comes to the
 * callback as a [PinEvent].
 */
interface PinProvider {
    /**
     * May call back many times, once for each PIN entry.
     */
    fun observe(callback: (PinEvent) -> Unit)
}

/**
 * One PIN entry: the PIN data to hand to the reader.
 */
class PinEvent(val pinData: PinData)

/**
 * The PIN as the reader takes it: the PIN block, or null when the entry was cancelled.
 */
class PinData(val pinBlock: String?)
