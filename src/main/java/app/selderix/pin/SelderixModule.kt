package app.selderix.pin

import app.coroutine.AppCoroutineScope
import printers.config.PrinterInstaller
import printers.hardware.HardwarePrinterFactory
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.android.ext.koin.androidContext
import app.scanner.ScannerInstaller
import app.card.reader.ServiceBinder
import app.card.reader.ServiceConnection2
import app.card.reader.SmartPosDeviceFactory
import app.card.reader.SmartPosHardwareReaderConfiguration
import app.card.reader.SelderixDeviceServiceConnector
import app.syvonor.BinAmountChecker
import device.service.DeviceServiceClient
import org.koin.core.module.Module as ModuleDefinition
import app.logging.LogContextFactory
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named as qualifierOf
import com.ixvaza.reader.selderix.configuration.ConfigurationParser
import com.ixvaza.reader.selderix.configuration.SelderixJsonConfigurationParser
import app.time.Clock
import pin.PinDecider
import pin.dialog.PinCommand
import pin.dialog.SelderixConfiguration
import hardware.HardwareReaderFactory
import app.reader.ReaderInstaller

/**
 * Dependency module wiring the Selderix reader classes together. Every entry is
 * registered as a factory.
 */
object SelderixModule {
    /**
     * Each call registers new factory definitions on the builder. The PIN keyboard and the
     * configuration file both come from the given selderixConfiguration.
     */
    fun defineModules(selderixConfiguration: SelderixConfiguration, builder: ModuleDefinition) {
        // Returns the configuration's pinKeyboardConfiguration on every lookup. The reader
        // configuration below gets it through get<PinCommand>().
        builder.factory<PinCommand> { selderixConfiguration.pinKeyboardConfiguration }

        builder.factory<SmartPosHardwareReaderConfiguration> {
            SmartPosHardwareReaderConfiguration(
                moneyConverter = get(),
                smartPosConnection = get(),
                coroutineScope = get<AppCoroutineScope>(),
                configurationParser = get(),
                readerConfigFileWrapper = selderixConfiguration.configurationFileWrapper,
                logContextFactory = get(),
                pinKeyboardConfiguration = get<PinCommand>(),
                // The BIN table's decider is registered under its own type (BinModule).
                pinDecider = get<PinDecider>(TypeQualifier(BinAmountChecker::class))
            )
        }
        // The Clock lookup must use the same qualifier name the Clock was registered under.
        val smartPosReaderFactoryDeclaration = builder.factory<SmartPosDeviceFactory> {
            SmartPosDeviceFactory(
                configuration = get(),
                fileValidator = get(),
                clock = get<Clock>(qualifierOf("CLOCK_SYSTEM_CLOCK")),
                panMasker = get()
            )
        }
        // Adds HardwareReaderFactory and HardwarePrinterFactory as extra types, so a lookup by
        // either of them gets this factory's SmartPosDeviceFactory.
        smartPosReaderFactoryDeclaration
            .binds(arrayOf(HardwareReaderFactory::class, HardwarePrinterFactory::class))

        // Registered under a qualifier of its own type and bound to the reader,
        // scanner and printer installer types.
        val printTransactionDeclaration = builder.factory<SelderixInstaller>(TypeQualifier(SelderixInstaller::class)) {
            SelderixInstaller(
                get<ServiceConnection2>(),
                get(),
                get<LogContextFactory>()
            )
        }
        printTransactionDeclaration
            .binds(arrayOf(ReaderInstaller::class, ScannerInstaller::class, PrinterInstaller::class))

        builder.factory<ConfigurationParser> { SelderixJsonConfigurationParser(get<LogContextFactory>()) }

        // This lambda runs only when it is resolved, so ServiceBinder can be registered after it.
        builder.factory<ServiceConnection2> { ServiceConnection2(get<ServiceBinder<DeviceServiceClient>>()) }
        builder.factory<ServiceBinder<DeviceServiceClient>> { SelderixDeviceServiceConnector(androidContext(), get<LogContextFactory>()) }
    }

    /**
     * Runs defineModules against the builder that module { } supplies as its receiver.
     */
    fun selderixModule(selderixConfiguration: SelderixConfiguration): ModuleDefinition = module {
        defineModules(selderixConfiguration, this)
    }
}
