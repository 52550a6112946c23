/*
 * Builds a Koin module around a caller-supplied SwipePinDecider, assembling one ReaderService from
 * all registered ReaderInstaller definitions and binding FileIntegrityCheck and AppNameResolver
 * implementations.
 */
package app.di6

import app.config2.ConfigurationFileHashStore
import app.config2.FileIntegrityCheck
import app.logging.LogContextFactory
import app.payments.transaction.AppNameResolver
import app.payments.transaction.CardNumberMasker
import app.payments.transaction.SwipePinDecider
import app.reader.ReaderInstaller
import app.reader2.ReaderService
import app.resource.Storage
import app.viewmodel3.ScannerService
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module providing the swipe PIN decider, the reader service and related factories.
 */
internal object SwipePinModule {
    fun createModule(
        swipePinDecider: SwipePinDecider
    ): Module {
        return module {
            // Each request yields the very instance passed in, so every consumer shares it.
            factory { swipePinDecider }

            // Koin creates this once, on first request; every installer mutates the same builder,
            // which each fold step returns because the result of install is ignored.
            single {
                getAll<ReaderInstaller>()
                    .fold(ReaderService.ReaderServiceBuilder()) { builder, installer ->
                        installer.install(builder)
                        builder
                    }
                    .build(
                        scannersService = get<ScannerService>(),
                        swipePinDecider = get<SwipePinDecider>(),
                        logContextFactory = get<LogContextFactory>()
                    )
            }

            factory<FileIntegrityCheck> {
                ConfigurationFileHashStore(
                    storage = get<Storage>()
                )
            }

            factory<AppNameResolver> { CardNumberMasker() }
        }
    }
}
