package device.magicpos

import app.inject.module.ModuleDefinition
import app.pin.PinProvider
import app.plugin.KoinPlugin

/**
 * Hands the Magic Pos module, built around the given PIN provider, to the plugin host.
 */
internal class AlbeLorModuleRegistrar(
  val pinProvider: PinProvider,
) : KoinPlugin {

  override fun registerModules(moduleList: MutableList<ModuleDefinition>) {
    moduleList += AlbeLorModule.createModule(pinProvider)
  }

  /**
   * Intentionally empty, since this registrar holds nothing that needs releasing.
   */
  override fun release() {
  }
}
