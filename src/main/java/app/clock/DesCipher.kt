package app.clock

import app.time.Clock
import org.joda.time.DateTime

/**
 * The default clock of a session: the system's current time.
 */
class DesCipher : Clock {
    /**
     * Joda's now() uses the JVM's default time zone.
     */
    override fun now(): DateTime = DateTime.now()
}
