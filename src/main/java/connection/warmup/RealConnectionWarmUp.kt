/*
 * Provides a SessionStore whose warmUp logs a message and then, in a coroutine on the injected
 * scope, calls the gateway repository's dummy().
 */
package connection.warmup

import app.logging.LogContextFactory
import app.logging.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import payments.gateway.repository.GatewayRepository

class RealConnectionWarmUp(
    private val coroutineScope: CoroutineScope,
    private val gatewayRepository: GatewayRepository,
    private val logContextFactory: LogContextFactory
) : SessionStore {

    private val name = "RealConnectionWarmUp"
    private val logger = logContextFactory.createForLevel(name, LogLevel.Info, "--------------------------------------------------")

    override fun warmUp() {
        logger.logMessage("Executing real connection warm up.")
        // launch returns at once, so warmUp never waits for the repository call and never sees its
        // failures.
        coroutineScope.launch {
            gatewayRepository.dummy()
        }
    }
}
