package device.magicpos

import app.bluetooth.ScannerFactory
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.reader.ReaderInstaller
import app.reader2.ReaderService
import app.scanner.Scanner
import app.scanner.ScannerInstaller
import app.viewmodel3.ScannerService
import bluetooth.scanner.NamePrefixFilter
import bluetooth.scanner.NamePrefixFilterFactory

/**
 * Service installer for Magic Pos.
 *
 * @see [ScannerService]
 * @see [ReaderService]
 */
internal class AlbeLorInstaller(
  albeLorHardwareReaderFactory: AlbeLorReaderFactory,
  bluetoothScannerServiceFactory: ScannerFactory,
  bluetoothDeviceFilterPrefixFactory: NamePrefixFilterFactory,
  logContextFactory: LogContextFactory
) : ReaderInstaller, ScannerInstaller {
  /**
   * Keeps the constructor arguments under shorter names; the installer serves as both
   * ReaderInstaller and ScannerInstaller.
   */
  private val readerFactory = albeLorHardwareReaderFactory
  private val scannerServiceFactory = bluetoothScannerServiceFactory
  private val filterPrefixFactory = bluetoothDeviceFilterPrefixFactory
  /**
   * Info-level log whose entries are set apart by a dashed separator line.
   */
  private val log = logContextFactory.createForLevel(
    name = "AlbeLorInstaller",
    logLevel = LogLevel.Info,
    tag = "--------------------------------------------------"
  )

  /**
   * Registers the [readerFactory] into the [builder].
   */
  override fun install(builder: ReaderService.ReaderServiceBuilder) {
    // Logs the builder it is given before registering, so each install call can be traced.
    log.logMessage("Install reader").withChild {
      logPrefixed("Builder", builder)
    }
    builder.addHardwareReaderFactory(readerFactory)
  }

  /**
   * Registers the Magic Pos Scanner into the [builder].
   */
  override fun install(builder: ScannerService.Factory) {
    log.logMessage("Install scanner").withChild {
      logPrefixed("Builder", builder)
    }
    // Each call builds a fresh scanner with a fresh name filter, so installing twice adds two
    // scanners.
    builder.addScanner(
      scanner = createScannerService()
    )
  }

  /**
   * Creates a prefix filter based on the prefix for detecting a Magic Pos device.
   */
  private fun createFilterPrefix(): NamePrefixFilter = filterPrefixFactory.createPrefixFilter(
    prefix = "SR"
  )

  /**
   * Creates the Magic Pos scanner.
   */
  private fun createScannerService(): Scanner = scannerServiceFactory.createScanner(createFilterPrefix())
}
