/*
 * Wraps a BinTable in a ModuleRegistrar that supplies the BIN module.
 */
package app.syvonor

import di.ModuleRegistrar

object SyvoNorFactory {

    fun createLookup(binTable: BinTable): ModuleRegistrar {
        return BinModuleRegistrar(binTable)
    }
}
