package app.reader.state2

import app.device2.Device
import app.payments.transaction.ReaderStatus

/**
 * Set while the reader connects: it reports the device as detected and, like the busy state,
 * hands every request on to the state it replaced.
 */
class DeviceStatusState(
    private val device: Device,
    continueDelegationTo: ReaderState,
) : ReaderState by DelegatingState(continueDelegationTo) {

    /**
     * Only the status differs; every request still goes through a DelegatingState to
     * continueDelegationTo.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.ReaderDetected(device)
}
