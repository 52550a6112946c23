package device.magicpos

import app.pin.PinProvider
import app.modules2.KoinPlugin
import device.magicpos.config.MagicPosConfig

object AlbeLorPluginFactory {

  /**
   * Not read by createPlugin; the module builds its own config on each lookup.
   */
  private val defaultConfig = MagicPosConfig()

  /**
   * Create the plugin for the Magic Pos devices
   *
   * @return The plugin. It must inject into the library to install the bluetooth magic pos devices.
   */
  fun createPlugin(pinProvider: PinProvider): KoinPlugin {
    return AlbeLorModuleRegistrar(pinProvider)
  }
}
