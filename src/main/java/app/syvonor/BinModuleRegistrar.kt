package app.syvonor

import di.ModuleRegistrar

class BinModuleRegistrar(private val binTable: BinTable) : ModuleRegistrar {

    /**
     * Appends to the caller's list; calling it twice adds two modules.
     */
    override fun addModules(moduleList: MutableList<S8.a_2>) {
        moduleList.add(BinModule.createModule(binTable))
    }
}
