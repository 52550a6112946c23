package app.inject

import instance.Factory
import module.ModuleDefinition

/**
 * Pairs a factory with the module it was declared in, so both can be reached after declaration.
 */
data class KoinDefinition<out T>(val module: ModuleDefinition, val factory: Factory<T>)
