/*
 * Checks that entries logged through LogContextFactory reach the LoggerAdapter callback as
 * LogEvents. A lower child logs one level down, from Info to Debug, with an indented "|-" prefix,
 * while Verbose stays Verbose. toMap gives the tag, the message and the level name.
 */
package logger

import app.log.LogEvent
import app.logging.LogContextFactory
import app.logging.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerAdapterTest {
    @Test
    fun sdkLogEntriesReachThePaymentsLoggerAsLogEvents() {
        val events = mutableListOf<LogEvent>()
        val log = LogContextFactory(LoggerAdapter { events.add(it) }).createForLevel("Scan", LogLevel.Info)

        log.logMessage("scan").withLowerChild { logPrefixed("timeout", 30) }
        LogContextFactory(LoggerAdapter { events.add(it) })
            .createForLevel("Reader", LogLevel.Verbose).withLowerChild { log("tlv") }

        assertEquals(
            listOf(
                LogEvent("Scan", "scan", LogLevel.Info),
                LogEvent("Scan", "  |-timeout 30", LogLevel.Debug),
                LogEvent("Reader", "  |-tlv", LogLevel.Verbose),
            ),
            events
        )
        assertEquals(mapOf("tag" to "Scan", "message" to "scan", "level" to "Info"), events[0].toMap())
    }
}
