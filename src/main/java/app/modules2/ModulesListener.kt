/*
 * Internal callback receiving a read-only Koin module list on change.
 */
package app.modules2

import org.koin.core.module.Module

internal interface ModulesListener {
    fun onModulesChanged(modules: List<Module>)
}
