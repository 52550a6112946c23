package di

import org.koin.core.module.Module

/**
 * Contributes Koin modules to the list that the SDK starts with.
 */
interface ModuleRegistrar {
    /**
     * Implementations append to the caller's list rather than returning their own.
     */
    fun addModules(moduleList: MutableList<Module>)
}
