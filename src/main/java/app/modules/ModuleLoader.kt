/*
 * Wraps a DefinitionRegistry. It loads module definitions into the registry, passing the
 * startImmediately flag, which stays true, and forwards start and stop calls. loadWithTiming also
 * logs how many definitions the registry holds and how long loading took, but only when INFO
 * logging is enabled.
 */
package app.modules

import app.log.LogLevel
import app.timing.NanoClock

class ModuleLoader private constructor() {
    private val registry = DefinitionRegistry()
    private var startImmediately: Boolean = true

    fun start() {
        registry.start()
    }

    fun stop() {
        registry.stop()
    }

    fun getRegistry(): DefinitionRegistry = registry

    fun load(definitionList: List<ModuleDefinition>) {
        registry.load(definitionList, startImmediately, false)
    }

    fun loadWithTiming(modules: List<ModuleDefinition>): ModuleLoader {
        val logger = registry.logger()
        if (logger.isEnabled(LogLevel.INFO)) {
            val timer = NanoClock.instance
            val startTime = timer.currentNanos()

            load(modules)

            // Converts nanoseconds to milliseconds: 2,500,000 ns gives 2.5 ms.
            val elapsed = (timer.currentNanos() - startTime) / 1_000_000.0

            val loadedCount = registry.definitions().count()
            logger.log(
                LogLevel.INFO,
                "Started $loadedCount definitions in $elapsed ms",
            )
        } else {
            load(modules)
        }
        // Returns the same loader, so calls can be chained.
        return this@ModuleLoader
    }

    companion object Factory {
        fun create(): ModuleLoader = ModuleLoader()
    }
}
