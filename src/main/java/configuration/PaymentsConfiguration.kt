/*
 * Bundles what the payments SDK needs to start: the Android context, reader and plugin Koin
 * installers, swipe PIN decision logic, logging settings, API settings and an activity provider.
 * The constructor is private, so instances are created through the nested
 * PaymentsConfigurationBuilder. The swipe PIN decider is set fluently on the builder and has a
 * default, while the other values are passed straight to build.
 */
package configuration

import activity.ActivityProvider
import android.content.Context
import app.payments.transaction.SwipePinDecider
import app.modules2.KoinPlugin
import app.modules2.KoinPlugin as PluginInstaller
import card.reader.CardDecisionHandler as DefaultSwipePinDecider

/**
 * Private constructor keeps creation inside the nested builder.
 */
class PaymentsConfiguration private constructor(
    val context: Context,
    val readerInstallers: Set<KoinPlugin>,
    val swipePinDecider: SwipePinDecider,
    val paymentsLoggerConfiguration: PaymentsLoggerConfiguration,
    val enabled: Boolean,
    val apiConfiguration: ApiConfiguration,
    val pluginInstallers: Set<PluginInstaller>,
    val activityProvider: ActivityProvider
) {

    class PaymentsConfigurationBuilder {
        /**
         * When setSwipePinDecider is never called, this is card.reader.CardDecisionHandler,
         * imported here under the DefaultSwipePinDecider alias.
         */
        private var swipePinDecider: SwipePinDecider = DefaultSwipePinDecider()
        private var pluginInstallers: Set<PluginInstaller> = emptySet()
        fun setSwipePinDecider(swipePinDecider: SwipePinDecider): PaymentsConfigurationBuilder {
            this.swipePinDecider = swipePinDecider
            return this
        }

        /**
         * Every field except the swipe PIN decider comes in as an argument; the decider is read
         * from builder state, so setSwipePinDecider must be called before build for it to take
         * effect.
         */
        fun build(
            context: Context,
            readerInstallers: Set<KoinPlugin>,
            paymentsLoggerConfiguration: PaymentsLoggerConfiguration,
            enabled: Boolean,
            apiConfiguration: ApiConfiguration,
            pluginInstallers: Set<PluginInstaller>,
            activityProvider: ActivityProvider
        ): PaymentsConfiguration =
            PaymentsConfiguration(
                context = context,
                readerInstallers = readerInstallers,
                swipePinDecider = swipePinDecider,
                paymentsLoggerConfiguration = paymentsLoggerConfiguration,
                enabled = enabled,
                apiConfiguration = apiConfiguration,
                pluginInstallers = pluginInstallers,
                activityProvider = activityProvider
            )

        fun setPluginInstallers(pluginInstallers: Set<PluginInstaller>): PaymentsConfigurationBuilder {
            this.pluginInstallers = pluginInstallers
            return this
        }
    }
}
