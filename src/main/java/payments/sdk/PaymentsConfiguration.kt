/*
 * Holds the settings the SDK starts with: the Android context, server endpoint, reader and plugin
 * installer sets, the swipe/PIN decider and a logger. The nested Builder supplies a default logger
 * and decider, lets the logger be replaced, and takes the other values as build arguments.
 */
package payments.sdk

import android.content.Context
import logger.DefaultPaymentsLogger
import logger.PaymentsLogger
import pos.reader.DefaultSwipePinDecider as DefaultDeviceConfig
import pos.reader.SwipePinDecider as DeviceConfig

class PaymentsConfiguration(
    val context: Context,
    val endpoint: String,
    val readerInstallers: Set<ReaderConfig>,
    val serviceConfig: DeviceConfig,
    val logger: PaymentsLogger,
    val pluginInstallers: Set<PluginConfig>,
) {
    class Builder {
        private var logger: PaymentsLogger = DefaultPaymentsLogger()
        private var serviceConfig: DeviceConfig = DefaultDeviceConfig()
        private var pluginInstallers: Set<PluginConfig> = emptySet()

        /**
         * Returns the same Builder through apply so that calls can be chained before build. If it
         * is called more than once, the last logger set is used.
         */
        fun setLogger(logger: PaymentsLogger) = apply {
            this.logger = logger
        }

        /**
         * The decider is always the Builder's default, because this Builder has no setter for it.
         */
        fun build(
            context: Context,
            endpoint: String,
            readerInstallers: Set<ReaderConfig>,
            pluginInstallers: Set<PluginConfig>,
        ): PaymentsConfiguration {
            return PaymentsConfiguration(
                context = context,
                endpoint = endpoint,
                readerInstallers = readerInstallers,
                serviceConfig = serviceConfig,
                logger = logger,
                pluginInstallers = pluginInstallers,
            )
        }
    }
}
