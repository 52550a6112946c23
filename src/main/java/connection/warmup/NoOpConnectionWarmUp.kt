/*
 * Provides a SessionStore whose warmUp does no work beyond writing one info-level log message
 * through a logger built once at construction.
 */
package connection.warmup

import app.logging.LogContextFactory
import app.logging.LogLevel

class NoOpConnectionWarmUp(
    private val logContextFactory: LogContextFactory
) : SessionStore {

    private val name = "NoOpConnectionWarmUp"
    private val logger = logContextFactory.createForLevel(name, LogLevel.Info, "--------------------------------------------------")

    override fun warmUp() {
        logger.logMessage("No operation performed for warm up.")
    }
}
