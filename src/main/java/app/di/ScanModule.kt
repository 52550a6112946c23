/*
 * Wraps a Components instance in a ComponentHolder, which loadModules creates and unloadModules
 * resets; Components is built on SharedModule and injects the reader service, resource factory and
 * configuration bundle store.
 */
package app.di

import app.config2.ConfigurationBundleStore
import app.di4.SharedModule
import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import app.reader2.ReaderService
import app.resource.ResourceFactory
import org.koin.core.component.inject

object ScanModule {
    private val module = ComponentHolder {
        Components()
    }

    fun loadModules() = module.create()

    fun unloadModules() = module.reset()

    internal class Components: KoinComponentBase(SharedModule) {
        // Koin's inject is a lazy delegate, so each service is resolved on its first access, not
        // when Components is built.
        val readerService: ReaderService by inject()

        val resourceFactory: ResourceFactory by inject()

        val configurationBundleStore: ConfigurationBundleStore by inject()
    }
}
