/*
 * Callback contract handed a mutable module list, then notified on finishing.
 */
package app.modules2

import org.koin.core.module.Module

interface KoinPlugin {
    fun onModulesChanged(modules: MutableList<Module>)
    fun onFinished()
}
