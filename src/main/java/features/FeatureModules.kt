package features

import org.koin.core.module.Module

/**
 * Modules of optional features, added to the SDK container after the core ones. The SDK builds
 * in none; readers and plugins add theirs through their installers.
 */
object FeatureModules {
    /**
     * Returns an empty list, so adding it contributes no modules.
     */
    fun getModules(): List<Module> = emptyList()
}
