/*
 * Appends one Koin module, built around the given BinTable, to the caller's list.
 */
package app.syvonor

import di.ModuleRegistrar
import org.koin.core.module.Module

class BinModuleRegistrar(private val binTable: BinTable) : ModuleRegistrar {

    override fun addModules(moduleList: MutableList<Module>) {
        moduleList.add(BinModule.createModule(binTable))
    }
}
