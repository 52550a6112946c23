package app.selderix.pin

import org.koin.core.module.Module as ModuleDefinition
import app.modules2.KoinPlugin
import pin.dialog.SelderixConfiguration

internal class ModuleRegistrar(private val selderixConfiguration: SelderixConfiguration) : KoinPlugin {

    override fun onModulesChanged(moduleList: MutableList<ModuleDefinition>) {
        // Each call appends another copy of the Selderix module to the list.
        moduleList += SelderixModule.selderixModule(selderixConfiguration)
    }

    override fun onFinished() {
        // No-op.
    }
}
