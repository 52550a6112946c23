/*
 * Adds the Magic Pos module, built with the held PIN provider, to the list the host passes in.
 */
package device.magicpos

import org.koin.core.module.Module as ModuleDefinition
import app.pin.PinProvider
import app.modules2.KoinPlugin

internal class AlbeLorModuleRegistrar(
  val pinProvider: PinProvider,
) : KoinPlugin {

  override fun onModulesChanged(moduleList: MutableList<ModuleDefinition>) {
    moduleList += AlbeLorModule.createModule(pinProvider)
  }

  override fun onFinished() {
  }
}
