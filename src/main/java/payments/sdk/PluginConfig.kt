/*
 * Pairs a plugin installer with extra Koin modules, which SdkInitializer.initialize appends to its
 * startup module list through addModules.
 */
package payments.sdk

import org.koin.core.module.Module
import app.modules2.KoinPlugin as PluginModuleInstaller

class PluginConfig(
    private val modules: List<Module>,
    val pluginModuleInstaller: PluginModuleInstaller,
) {
    /**
     * For an installer with no extra modules, so addModules adds nothing.
     */
    constructor(pluginModuleInstaller: PluginModuleInstaller) : this(
        emptyList(),
        pluginModuleInstaller
    )

    fun addModules(moduleList: MutableList<Module>) {
        modules.forEach {
            moduleList.add(it)
        }
    }
}
