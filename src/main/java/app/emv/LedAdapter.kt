/*
 * Switches the terminal's lamps through a device-service ILed by passing each Led.Lamp's numeric
 * id. Each remote call is logged before and after, with the lamp named in the first entry.
 */
package app.emv

import app.api.Led
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.ILed

class LedAdapter(

    private val fallback: ILed,
    logContextFactory: LogContextFactory

) : Led {

    private val log = logContextFactory.createForLevel(
        "SmartPos-MagCardReader",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * Turns off the Led.Lamp values one at a time, so it costs one remote call and two log entries
     * per lamp. An exception from one lamp stops the remaining ones.
     */
    override fun turnOffAll() {
        Led.Lamp.values().forEach { lamp -> turnOff(lamp) }
    }

    override fun turnOn(led: Led.Lamp) {
        log.start("Will Call turnOn") { logLedTurnOnStart(led) }
        fallback.turnOn(led.id)
        log.start("Called turnOn")
    }

    /**
     * This has no override modifier, so it is not a member of Led. Code holding only a Led reaches
     * it through turnOffAll.
     */
    fun turnOff(led: Led.Lamp) {
        log.start("Will Call turnOff") { logLedTurnOffStart(led) }
        fallback.turnOff(led.id)
        log.start("Called turnOff")
    }


    private fun LogContext.logLedTurnOffStart(led: Led.Lamp) = withLowerChild {
        logLedTurnOffState(led)
    }

    private fun LogContext.logLedTurnOffState(led: Led.Lamp) = logMessage("led: $led")


    private fun LogContext.logLedTurnOnStart(led: Led.Lamp) = withLowerChild {
        logLedTurnOnState(led)
    }

    private fun LogContext.logLedTurnOnState(led: Led.Lamp) = logMessage("led: $led")


}
