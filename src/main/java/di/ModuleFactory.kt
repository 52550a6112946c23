package di

import app.dispatcher.DispatcherProvider
import app.logging.LogContextFactory
import app.mapping.CompositeDeviceMapper
import app.mapping.DeviceMapper
import app.mapping.SdkDeviceMapper
import app.service.NullService
import app.service.Service
import kotlinx.coroutines.Dispatchers
import logging.Logger
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The module of the outer container (KoinContext.holder): what the ServiceLocator, the session
 * and the scan service resolve from it.
 */
object ModuleFactory {
    /**
     * Koin builds these singles on first lookup, so getAll sees the DeviceMapper definitions of
     * every module loaded with this one.
     */
    fun create(logger: Logger): Module = module {
        single { LogContextFactory(logger) }
        // The mappers the reader installers add come first; SdkDeviceMapper maps the plain SDK
        // devices.
        single { CompositeDeviceMapper(getAll<DeviceMapper>() + SdkDeviceMapper) }
        // The scan service sets LiveData values and observes them, which Android allows only on
        // the main thread.
        single { DispatcherProvider { Dispatchers.Main } }
        // Service resolves to a NullService from this module.
        single<Service> { NullService() }
    }
}
