package app.time

import org.joda.time.DateTime

/**
 * The time card reads are stamped with.
 */
interface Clock {
    /**
     * Returns a joda DateTime; the zone it carries is up to the implementation.
     */
    fun now(): DateTime
}
