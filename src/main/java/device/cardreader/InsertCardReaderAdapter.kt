/*
 * Answers CardDetector's card-in check from the device insert reader, logging before and after
 * each query.
 */
package device.cardreader

import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.IInsertCardReader
import device.service.CardDetector

/**
 * Wraps the device IInsertCardReader, logging each read of the slot.
 */
class InsertCardReaderAdapter(
    private val fallback: IInsertCardReader,
    logContextFactory: LogContextFactory
) : CardDetector {

    private val log = logContextFactory.createForLevel(
        "SmartPos-InsertCardReader",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * This getter stores nothing, so every read asks the device again. If that call throws, only
     * the first log line is written.
     */
    override val isCardIn: Boolean
        get() {
            log.start("Will Call isCardIn")
            return fallback.isCardIn
                .also { value -> log.start("Called isCardIn") { withLowerChild { logMessage("Returning: $value") } } }
        }
}
