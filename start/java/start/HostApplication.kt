package start

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import selderix.standin.SelderixDeviceService

/**
 * The application under Robolectric (robolectric.properties): the manifest's plain Application,
 * with the host's keystore stand-in installed first and the terminal's device service (the
 * smart-POS stand-in) installed beside it, bound for its action and package as on the terminal.
 * The phone's Bluetooth is on and may scan, so the readers in reach can be found (start.Radio) and
 * linked (start.AlbelorLink).
 */
class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        // Radio.deliver hears nothing while the adapter is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        // The user accepted the prompt for the permissions that Bluetooth scans need.
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A bind for this action and package gets this binder, set up once here.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            Intent(SelderixDeviceService.ACTION).setPackage(SelderixDeviceService.PACKAGE),
            ComponentName(SelderixDeviceService.PACKAGE, SelderixDeviceService::class.java.name),
            Robolectric.setupService(SelderixDeviceService::class.java).onBind(null)
        )
        // Installed so that a package lookup of the service's package finds it, with this version
        // name.
        shadowOf(packageManager).installPackage(PackageInfo().apply {
            packageName = SelderixDeviceService.PACKAGE
            versionName = SelderixDeviceService.VERSION_NAME
        })
        super.onCreate()
    }
}
