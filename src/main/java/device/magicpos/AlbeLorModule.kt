/*
 * Builds a Koin module for the Magic Pos stack: a config, a reader factory holding the given PIN
 * provider, an installer, a PosDevice adapter, and two shared services. Each definition lambda
 * hands its scope to a private create function that resolves dependencies with scope.get(). Those
 * types must be declared in some loaded module, or resolution fails when an instance is first
 * requested. Factory entries build a new object per request, while single entries are created once
 * and reused.
 */
package device.magicpos

import android.os.Handler
import android.os.Looper
import org.koin.dsl.binds
import org.koin.dsl.module as buildModule
import org.koin.core.module.Module as ModuleDefinition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope as BeanScope
import app.pin.PinProvider
import app.reader.ReaderInstaller
import app.scanner.ScannerInstaller
import org.koin.android.ext.koin.androidContext
import com.albelor.xpos.MPOSService
import device.magicpos.config.MagicPosConfig
import mpos.adapter.AlbeLorHardware
import mpos.adapter.MposAdapter
import pos.device.PosDevice

internal object AlbeLorModule {
  private fun ModuleDefinition.defineModule(pinProvider: PinProvider) {
    factory<MagicPosConfig> { createConfig(this, it) }
    factory<AlbeLorReaderFactory> { createReaderFactory(pinProvider, this, it) }
    // Qualified by its own class and also bound to ReaderInstaller and ScannerInstaller, so a
    // lookup by either interface yields this installer.
    factory<AlbeLorInstaller>(TypeQualifier(AlbeLorInstaller::class)) { createInstaller(this, it) } binds arrayOf(ReaderInstaller::class, ScannerInstaller::class)
    factory<PosDevice> { createAlbeLorService(this, it) }
    // Obtained from the SDK in Bluetooth mode and kept as a single, so every lookup returns the
    // same instance.
    single<MPOSService> { createMposService(this, it) }
    single<AlbeLorHardware> { createHardwareService(this, it) }
  }

  private fun createReaderFactory(
    pinProvider: PinProvider,
    scope: BeanScope,
    params: ParametersHolder,
  ): AlbeLorReaderFactory {
    // The clock is fetched under a named qualifier, so an unqualified Clock definition will not
    // satisfy it.
    return AlbeLorReaderFactory(
      albeLorService = scope.get(),
      coroutineScope = scope.get(),
      logContextFactory = scope.get(),
      clock = scope.get(named("CLOCK_SYSTEM_CLOCK")),
      pinProvider = pinProvider,
    )
  }

  private fun createConfig(
    scope: BeanScope,
    params: ParametersHolder,
  ): MagicPosConfig {
    // Scope and parameters are ignored; each request returns a fresh default config.
    return MagicPosConfig()
  }

  private fun createInstaller(
    scope: BeanScope,
    params: ParametersHolder,
  ): AlbeLorInstaller {
    return AlbeLorInstaller(
      albeLorHardwareReaderFactory = scope.get(),
      bluetoothScannerServiceFactory = scope.get(),
      bluetoothDeviceFilterPrefixFactory = scope.get(),
      logContextFactory = scope.get(),
    )
  }

  private fun createAlbeLorService(
    scope: BeanScope,
    params: ParametersHolder,
  ): PosDevice {
    return MposAdapter(
      mposService = scope.get(),
      logContextFactory = scope.get(),
      moneyConverter = scope.get(),
      handler = Handler(Looper.getMainLooper()),
    )
  }

  private fun createMposService(
    scope: BeanScope,
    params: ParametersHolder,
  ): MPOSService {
    return MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH)
  }

  private fun createHardwareService(
    scope: BeanScope,
    params: ParametersHolder,
  ): AlbeLorHardware {
    return AlbeLorHardware(scope.get(), scope.androidContext())
  }

  internal fun createModule(pinProvider: PinProvider) = buildModule {
    defineModule(pinProvider)
  }
}
