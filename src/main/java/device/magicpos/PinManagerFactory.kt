/*
 * Builds a ReaderConfig whose Magic Pos plugin receives a PIN provider that throws whenever
 * observe is called.
 */
package device.magicpos

import app.pin.PinEvent
import app.pin.PinProvider
import payments.sdk.ReaderConfig

internal object PinManagerFactory {
    internal fun createPinManager(): ReaderConfig {
        return ReaderConfig(
            readerModuleInstaller = AlbeLorPluginFactory.createPlugin(
                pinProvider = UnsupportedPinProvider()
            )
        )
    }

    /**
     * Any attempt to subscribe for PIN events fails immediately.
     */
    private class UnsupportedPinProvider : PinProvider {
        override fun observe(callback: (PinEvent) -> Unit) {
            throw UnsupportedOperationException("PinProvider is no supported.")
        }
    }
}
