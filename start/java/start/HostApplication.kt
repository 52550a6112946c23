package start

import android.app.Application
import keystore.AndroidKeyStoreStandIn

/**
 * The application under Robolectric (robolectric.properties): the manifest's plain Application,
 * with the host's keystore stand-in installed first.
 */
class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
