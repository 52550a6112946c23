package app.time

import java.util.TimeZone
import kotlin.math.abs

/**
 * Writes a time zone as its offset from UTC, "±HH:mm", the form the host gives it in.
 */
object TimeZoneFormatter {
    fun format(timeZone: TimeZone): String {
        // The offset at this moment, so summer time is counted; -210 minutes gives "-03:30".
        val minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000
        return String.format("%s%02d:%02d", if (minutes < 0) "-" else "+", abs(minutes) / 60, abs(minutes) % 60)
    }
}
