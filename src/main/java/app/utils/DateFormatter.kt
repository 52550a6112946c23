package app.utils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

/**
 * Writes a date as ISO-8601 in the given zone, e.g. "2024-05-01T15:04:05.000Z" in UTC.
 */
object DateFormatter {
    /**
     * The instant stays the same; only the printed local time and offset follow the zone.
     */
    fun format(date: DateTime, zone: DateTimeZone): String =
        ISODateTimeFormat.dateTime().withZone(zone).print(date)
}
