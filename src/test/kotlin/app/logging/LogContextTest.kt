/*
 * Checks how a LogContext from LogContextFactory formats entries and hands them to a Logger:
 * nesting adds indentation, masking hides values, and a disabled logger gets one joined call per
 * flush. RecordingLogger keeps every call so the whole sequence can be compared at once.
 */
package app.logging

import org.junit.Assert.assertEquals
import org.junit.Test

class LogContextTest {
    private class RecordingLogger(override val isEnabled: Boolean) : Logger {
        val calls = mutableListOf<LogEntry>()
        override fun log(level: Int, tag: String, message: String) {
            calls.add(LogEntry(level, tag, message))
        }
    }

    @Test
    fun blockEntriesReachTheLoggerInOrderWithIndentAndLevel() {
        val logger = RecordingLogger(isEnabled = true)
        // Passing "----" makes the factory emit it as the first entry, before the block's title,
        // as the expected list shows.
        val log = LogContextFactory(logger, enabled = false).createForLevel("Tag", LogLevel.Info, "----")

        log.start("Called") {
            log("plain")
            withChild { logValue("amount", 100) }
            // withLowerChild drops the entry to Debug and still adds a level of indent, so two
            // levels give four spaces before "|-" against two for one withChild.
            withLowerChild { withChild { logPrefixed("app:", "A0") } }
        }
        log.log("after")

        val info = LogLevel.Info.level
        assertEquals(
            listOf(
                LogEntry(info, "Tag", "----"),
                LogEntry(info, "Tag", "Called"),
                LogEntry(info, "Tag", "plain"),
                LogEntry(info, "Tag", "  |-amount 100"),
                LogEntry(LogLevel.Debug.level, "Tag", "    |-app: A0"),
                LogEntry(info, "Tag", "after"),
            ),
            logger.calls
        )
    }

    @Test
    fun maskingHidesValuesButNotMessagesOrNulls() {
        val logger = RecordingLogger(isEnabled = true)
        val log = LogContextFactory(logger).createForLevel("Tag", LogLevel.Info)

        log.logValue("pan", "4111111111111111")
        log.logValue("pin", null)
        // A single-argument logValue is treated as a message and left unmasked, while the
        // sixteen-digit value above comes out as eleven asterisks and a null value is printed as
        // "null".
        log.logValue("Starting scan")

        assertEquals(
            listOf("pan ***********", "pin null", "Starting scan"),
            logger.calls.map { it.message }
        )
    }

    @Test
    fun aDisabledLoggerGetsEachFlushJoinedIntoOneCall() {
        val logger = RecordingLogger(isEnabled = false)
        val log = LogContextFactory(logger, enabled = false).createForLevel("Tag", LogLevel.Warn, "--")

        // With isEnabled false the block arrives as one Info-level call, even though the context's
        // level is Warn, with its lines joined by newlines after a leading newline.
        log.start("Block") { withLowerChild { log("inner") } }

        assertEquals(
            listOf(LogEntry(LogLevel.Info.level, "Tag", "\n--\nBlock\n  |-inner")),
            logger.calls
        )
    }
}
