/*
 * Builds BluetoothScannerService instances that share one context, scanner, permission checker and
 * log factory, and differ only in their name-prefix filter.
 */
package app.bluetooth

import android.content.Context
import app.logging.LogContextFactory
import app.permission.PermissionChecker
import bluetooth.scanner.BluetoothScanner
import bluetooth.scanner.NamePrefixFilter

class ScannerFactory(
    private val context: Context,
    private val bluetoothScanner: BluetoothScanner,
    private val permissionChecker: PermissionChecker,
    private val logContextFactory: LogContextFactory,
) {

    /**
     * Each call returns a new service whose scans go through the shared BluetoothScanner.
     */
    fun createScanner(prefixFilter: NamePrefixFilter): BluetoothScannerService {
      return  BluetoothScannerService(
          context,
          bluetoothScanner,
          prefixFilter,
          permissionChecker,
          logContextFactory,
      )
    }
}
