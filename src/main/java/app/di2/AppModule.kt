/*
 * Wires the reader-scanning stack into Koin: ScannerService, BluetoothService and BluetoothScanner
 * are singletons, while PermissionChecker, ScannerFactory and NamePrefixFilterFactory are built
 * anew on each request. Each definition lambda hands its Scope and ParametersHolder to a private
 * provider, and no provider reads the parameters. Providers resolve their collaborators from the
 * same container, so ScannerFactory receives the shared BluetoothScanner, which in turn receives
 * the shared BluetoothService.
 */
package app.di2

import android.content.pm.PackageManager
import app.bluetooth.ScannerFactory
import app.permission.ContextPermissionChecker
import app.permission.PermissionChecker
import app.scan.DeviceScanner
import app.scanner.ScannerInstaller
import app.scanner.ScannerService
import bluetooth.scanner.BleScanner
import bluetooth.scanner.BluetoothScanner
import bluetooth.scanner.BluetoothService
import bluetooth.scanner.ClassicScanner
import bluetooth.scanner.DefaultBluetoothService
import bluetooth.scanner.NamePrefixFilterFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin module registering the scanner service, the Bluetooth components,
 * the permission checker and the scanner factories.
 */
object AppModule {

    val module: Module = module {
        // Main scanner service with configured scanner installers
        single<ScannerService> {
            provideAggregator(this, it)
        }

        // Single bluetooth callback
        single<BluetoothService> {
            provideEmptyCallback(this, it)
        }
        single<BluetoothScanner> {
            provideBluetoothManager(this, it)
        }

        // A factory definition, so each injection of PermissionChecker, including the one inside
        // ScannerFactory, gets its own ContextPermissionChecker.
        factory<PermissionChecker> {
            provideReaderFactory(this, it)
        }

        factory<ScannerFactory> {
            provideDeviceRepository(this, it)
        }

        factory<NamePrefixFilterFactory> {
            provideFallbackHandler(this, it)
        }

    }

    private fun provideAggregator(scope: Scope, parametersHolder: ParametersHolder): ScannerService {
        // Gathers every bound ScannerInstaller and lets each configure the one
        // DeviceScanner.Factory before build; since ScannerService is a single, this runs once, on
        // first resolution, and with no installers the factory is still built unconfigured.
        val installers = scope.getAll<ScannerInstaller>()
        val factory = DeviceScanner.Factory()
        installers.forEach { it.install(factory) }
        // The log context factory must itself be bound in the container, or resolution fails here.
        return factory.build(logContextFactory = scope.get())
    }

    private fun provideEmptyCallback(scope: Scope, parametersHolder: ParametersHolder): BluetoothService {
        return DefaultBluetoothService()
    }

    private fun provideBluetoothManager(scope: Scope, parametersHolder: ParametersHolder): BluetoothScanner {
        val context = scope.androidContext()
        // Devices that report the Bluetooth LE feature get BleScanner; all others fall back to
        // ClassicScanner, which also needs the application context.
        return if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BleScanner(
                bluetoothService = scope.get(),
                logContextFactory = scope.get(),
            )
        } else {
            ClassicScanner(
                applicationContext = scope.androidContext(),
                bluetoothService = scope.get(),
                logContextFactory = scope.get(),
            )
        }
    }

    private fun provideReaderFactory(scope: Scope, parametersHolder: ParametersHolder): PermissionChecker {
        return ContextPermissionChecker(
            context = scope.androidContext(),
        )
    }

    private fun provideDeviceRepository(scope: Scope, parametersHolder: ParametersHolder): ScannerFactory {
        return ScannerFactory(
            context = scope.androidContext(),
            bluetoothScanner = scope.get(),
            permissionChecker = scope.get(),
            logContextFactory = scope.get(),
        )
    }

    private fun provideFallbackHandler(scope: Scope, parametersHolder: ParametersHolder): NamePrefixFilterFactory {
        return NamePrefixFilterFactory()
    }

}
