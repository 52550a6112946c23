/*
 * Registers with Koin one PrinterConfig, made by running every registered PrinterInstaller over a
 * PrintersServiceBuilder and then building it with the ScannerService and LogContextFactory from
 * the same scope.
 */
package app.reader.di

import app.logging.LogContextFactory
import printers.config.PrinterInstaller
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module
import printers.PrintersServiceImpl
import printers.config.PrinterConfig
import app.scanner.ScannerService

object ReaderDiModule {
    val module: Module = module {
        // single makes Koin create this once, on first request, and reuse it afterwards.
        single {
            createReaderRegistry(scope = this)
        }
    }

    // Lets every registered installer configure the builder before it is built.
    private fun createReaderRegistry(
        scope: Scope,
    ): PrinterConfig =
        PrintersServiceImpl.PrintersServiceBuilder()
            .run {
                scope.getAll<PrinterInstaller>().forEach { installer ->
                    installer.install(this)
                }
                build(
                    scope.get<ScannerService>(),
                    scope.get<LogContextFactory>()
                )
            }
}
