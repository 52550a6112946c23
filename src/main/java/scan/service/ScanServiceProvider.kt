/*
 * Gives singleton access to an SDKDeviceScanService held through a ComponentHolder of
 * ScanServiceState. The state gets its dispatcher provider and log factory by Koin injection from
 * KoinContext.holder. It builds the service on its first getService call, from those two and
 * ScannerServiceProvider's scanner service.
 */
package scan.service

import app.dispatcher.DispatcherProvider
import app.factory.ScanServiceFactory
import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import app.logging.LogContextFactory
import di.KoinContext
import app.provider.ScannerServiceProvider
import org.koin.core.component.inject

object ScanServiceProvider {
    private val holder = ComponentHolder(ScanServiceFactory()) {
        ScanServiceState()
    }

    fun getScanService(state: ScanServiceState): SDKDeviceScanService {
        return state.getService()
    }

    fun getScanService(): SDKDeviceScanService {
        return holder.use {
            ScanServiceProvider.getScanService(it)
        }
    }

    fun release() {
        holder.create()
    }

    fun clear() {
        holder.reset()
    }

    class ScanServiceState : KoinComponentBase(KoinContext.holder) {
        /**
         * The JvmName annotations rename the generated private getters so they do not clash on the
         * JVM with the explicit get methods below.
         */
        @get:JvmName("dispatcherProviderValue")
        private val dispatcherProvider: DispatcherProvider by inject()
        @get:JvmName("logContextFactoryValue")
        private val logContextFactory: LogContextFactory by inject()
        @get:JvmName("serviceValue")
        private val service: SDKDeviceScanService by lazy { createService(this) }

        fun getDispatcherProvider(): DispatcherProvider = dispatcherProvider

        fun getLogContextFactory(): LogContextFactory = logContextFactory

        fun getService(): SDKDeviceScanService = service

        companion object {
            fun createService(state: ScanServiceState): SDKDeviceScanService =
                SDKDeviceScanService(
                    ScannerServiceProvider.getScannersService(),
                    state.getDispatcherProvider(),
                    state.getLogContextFactory()
                )
        }
    }
}
