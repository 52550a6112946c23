/*
 * Starts and stops the payments SDK as a whole. initialize refuses to start while a Koin scope
 * exists. Otherwise it gathers the logger module plus every reader's and plugin's modules, starts
 * Koin with them, starts the process-wide services, and then hands PaymentsSdk a configuration
 * made by buildSdkConfig. shutdown stops PaymentsSdk first and then tears the services down in its
 * own order.
 */
package payments.sdk

import configuration.ApiConfiguration
import configuration.PaymentsLoggerConfiguration
import configuration.PaymentsSdk
import configuration.PaymentsConfiguration as PaymentsSdkConfiguration
import di.KoinContext
import di.ModuleFactory
import app.payments.errors.PaymentsAlreadyInitializedException as AlreadyStartedException
import locator.ServiceLocator
import logger.LoggerAdapter
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.module.Module
import registry.DeviceRegistry
import scan.service.ScanServiceProvider
import app.config.SessionManager
import pos.reader.SwipePinCallbackAdapter as DeviceConfigAdapter
import transactions.TransactionStore

object SdkInitializer {
    /**
     * Converts this SDK's configuration into the PaymentsSdk configuration. The decider is wrapped
     * in an adapter, each installer set is unwrapped to its inner installers, and the logger is
     * wrapped in LoggerAdapter. isSdkOnlyContext drives two opposite flags: true enables the
     * configuration and turns masking off, while false leaves it disabled and masks sensitive
     * data.
     */
    fun buildSdkConfig(
        sdkPaymentsConfiguration: PaymentsConfiguration,
        isSdkOnlyContext: Boolean,
    ): PaymentsSdkConfiguration {
        // activityProvider is read from ServiceLocator when this runs, so ServiceLocator must
        // already be started. initialize calls this only after ServiceLocator.start().
        return PaymentsSdkConfiguration.PaymentsConfigurationBuilder()
            .setSwipePinDecider(DeviceConfigAdapter(sdkPaymentsConfiguration.serviceConfig))
            .setPluginInstallers(sdkPaymentsConfiguration.pluginInstallers.map {
                it.pluginModuleInstaller
            }.toSet())
            .build(
                sdkPaymentsConfiguration.context,
                sdkPaymentsConfiguration.readerInstallers.map { it.readerModuleInstaller }.toSet(),
                PaymentsLoggerConfiguration(
                    logger = LoggerAdapter(sdkPaymentsConfiguration.logger),
                    maskSensitiveData = !isSdkOnlyContext,
                ),
                enabled = isSdkOnlyContext,
                apiConfiguration = ApiConfiguration.ApiConfigurationBuilder()
                    .setShouldWarmUpConnection(true)
                    .build(sdkPaymentsConfiguration.endpoint),
                pluginInstallers = sdkPaymentsConfiguration.pluginInstallers.map { it.pluginModuleInstaller }
                    .toSet(),
                activityProvider = ServiceLocator.getService(),
            )
    }

    /**
     * Runs inside the Koin start block. It limits Koin's Android logging to errors, registers the
     * Android context so that modules can obtain it, and then loads the gathered modules.
     */
    fun configureModule(
        sdkPaymentsConfiguration: PaymentsConfiguration,
        moduleList: List<Module>,
        moduleLoader: KoinApplication
    ) {
        moduleLoader.androidLogger(Level.ERROR)
        moduleLoader.androidContext(sdkPaymentsConfiguration.context)

        moduleLoader.modules(moduleList)
    }

    fun initialize(sdkPaymentsConfiguration: PaymentsConfiguration) {
        // A non-null scope means an earlier initialize ran without a shutdown in between, so a
        // second start throws instead of replacing the running container.
        if (KoinContext.holder.scope != null) {
            throw AlreadyStartedException()
        }

        // The logger module goes first, then the reader modules, then the plugin modules, each in
        // its set's iteration order.
        val moduleList = mutableListOf<Module>(
            // Dependency Injection
            ModuleFactory.create(LoggerAdapter(sdkPaymentsConfiguration.logger)),
        ).apply {
            sdkPaymentsConfiguration.readerInstallers.forEach { installer ->
                installer.addModules(this)
            }
            sdkPaymentsConfiguration.pluginInstallers.forEach { installer ->
                installer.addModules(this)
            }
        }

        // Koin is started before ServiceLocator and the other services. PaymentsSdk is initialized
        // last, after buildSdkConfig has read from ServiceLocator.
        KoinContext.holder.start {
            configureModule(sdkPaymentsConfiguration, moduleList, this)
        }

        // Service locator
        ServiceLocator.start()

        // Session manager
        SessionManager.acquire()

        // Transaction store
        TransactionStore.start()

        // Scan service provider
        ScanServiceProvider.release()

        // Device registry
        DeviceRegistry.start()

        // With isSdkOnlyContext false, the configuration is built with enabled = false and masking
        // of sensitive data turned on.
        PaymentsSdk.initialize(buildSdkConfig(sdkPaymentsConfiguration, isSdkOnlyContext = false))
    }

    /**
     * Stops PaymentsSdk before anything else. Koin is stopped after the scan service provider,
     * session manager and transaction store, but before ServiceLocator and DeviceRegistry.
     */
    fun shutdown() {
        PaymentsSdk.shutdown()

        // Scan service provider
        ScanServiceProvider.clear()

        // Session manager
        SessionManager.release()

        // Transaction store
        TransactionStore.stop()

        // Dependency injection
        KoinContext.holder.stop()

        // Service locator
        ServiceLocator.stop()

        // Device Registry
        DeviceRegistry.stop()
    }
}
