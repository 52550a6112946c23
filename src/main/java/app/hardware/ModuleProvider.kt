/*
 * Assembles the reader configuration from the config module and an installer with no PinTextStore,
 * so the default store is used.
 */
package app.hardware

import payments.sdk.ReaderConfig

object ModuleProvider {

    fun createModuleRoot(): ReaderConfig {
        return ReaderConfig(
            modules = listOf(ConfigModules.createConfigModule()),
            readerModuleInstaller = ReaderFactories.createInstaller()
        )
    }

}
