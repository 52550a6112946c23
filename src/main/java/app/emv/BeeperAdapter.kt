/*
 * Implements the app's Beeper by forwarding startBeep to a device-service IBeeper, writing one
 * Info-level log entry before the call, with the duration attached, and another after it.
 */
package app.emv

import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.IBeeper
import device.service.Beeper

class BeeperAdapter(
    private val fallback: IBeeper,
    logContextFactory: LogContextFactory
) : Beeper {

    private val log = logContextFactory.createForLevel(
        "SmartPos-Beeper",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    override fun startBeep(msec: Int) {
        log.start("Will Call startBeep") { logBeepStart(msec) }
        fallback.startBeep(msec)
        // This entry is written only if fallback.startBeep returns without throwing, so a missing
        // "Called" entry marks a failed call.
        log.start("Called startBeep")
    }

    private fun LogContext.logBeepStart(msec: Int) = withLowerChild {
        logBeepMsec(msec)
    }


    private fun LogContext.logBeepMsec(msec: Int) = logMessage("msec: $msec")

}
