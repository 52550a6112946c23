/*
 * Builds one Koin module that tells the container how to create each SDK dependency. createModule
 * captures the caller's activity provider, logger, debug flag and tracking flag, and passes them
 * into the declarations. Each declaration delegates to a provide function that takes the resolving
 * scope and parameters. Most of those functions resolve their own dependencies from the scope by
 * type. Three declarations are singles, shared for the container's life; the rest are factories,
 * built anew on every request. Two of the functions wrap a base factory in every registered
 * decorator to form a chain.
 */
package app.di4

import activity.ActivityProvider
import android.content.res.Resources
import app.chain.DefaultCardReaderViewModelFactory
import app.chain.TransactionFactoryDecorator
import app.config2.ConfigurationBundleStore
import app.defaults.Defaults
import app.factory.TransactionFactory
import app.factory.TransactionFactoryImpl
import app.gateway.GatewayTransactionDataHandler
import app.logging.LogContextFactory
import app.reader.viewmodel.CardReaderProviderRegistry
import app.reader.viewmodel.CardReaderViewModelFactory
import app.resource.CacheDirProvider
import app.resource.DefaultFileNameValidator
import app.resource.FileNameValidator
import app.resource.ResourceFactory as PosCommand
import app.resource.ZipFileHandler as MacCalculator
import app.session2.SessionScope
import configuration.SdkVersionProvider
import configuration.VersionInfo
import configuration.gson.ConfigParser
import configuration.gson.GsonConfigParser
import connection.warmup.NoOpConnectionWarmUp
import connection.warmup.RealConnectionWarmUp
import connection.warmup.SessionStore
import environment.Environment
import flavor.UTPAN_CLI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import logging.Logger
import money.MoneyConverter
import money.format.MoneyFormatter
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import session.Lifecycle
import session.Session
import timer.DefaultTimer
import timer.Timer

object DependencyModules {
    /**
     * createdAtStart = false makes the singles lazy: each is built on its first request, not when
     * Koin starts.
     */
    fun createModule(
        activityProvider: ActivityProvider,
        logger: Logger,
        debuggable: Boolean,
        tracking: Boolean
    ) = module(createdAtStart = false) { declareModules(activityProvider, tracking, logger, debuggable) }

    private fun Module.declareModules(
        activityProvider: ActivityProvider,
        tracking: Boolean,
        logger: Logger,
        debuggable: Boolean
    ) {
        // A single keeps one instance per container, while a factory creates a new object on every
        // injection.
        single { provideSdkInitializer(this, it) }
        factory { provideResources(this, it) }
        factory { provideLocaleSettings(this, it) }
        factory { provideTimer(this, it) }
        // The same factory also answers requests for SdkVersionProvider, and each lookup yields a
        // fresh VersionInfo.
        factory { provideVersionInfo(this, it) } bind SdkVersionProvider::class
        factory { provideEnvironment(this, it) }
        factory { provideSessionTracker(this, it) }
        factory { provideActivityProvider(activityProvider, this, it) }
        factory { provideTrackerSelector(tracking, this, it) }
        factory { provideInitChain(this, it) }
        single { provideBridge(logger, debuggable, this, it) }
        factory { provideDataStore(this, it) }
        factory { provideSettings(this, it) }
        factory { provideStorage(this, it) }
        factory { provideHelper(this, it) }
        factory { provideLogger(this, it) }
        factory { provideCrypto(this, it) }
        factory { provideReportManager(this, it) }
        factory { provideStartupActions(this, it) }
        // Lookups for SessionScope, Session and Lifecycle all return this one shared instance.
        single { provideNetworkClient(this, it) } binds arrayOf(Session::class, Lifecycle::class)
    }

    /**
     * Returns the existing Defaults companion object, so nothing is constructed.
     */
    fun provideSdkInitializer(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): Defaults.Companion = Defaults

    /**
     * androidContext() throws if Koin was started without an Android context.
     */
    fun provideResources(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): Resources = scope.androidContext().resources

    /**
     * Amounts are formatted with the fixed Spanish (Argentina) locale, whatever the device locale
     * is.
     */
    fun provideLocaleSettings(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): MoneyConverter = MoneyFormatter(Locale("es", "AR"))
    /**
     * Every injection gets its own independent scope, so cancelling one does not stop the others.
     */
    fun provideDataStore(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): CoroutineScope = CoroutineScope(Dispatchers.Default)

    internal fun provideSettings(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): PosCommand = PosCommand(scope.androidContext())

    internal fun provideStorage(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): CacheDirProvider = CacheDirProvider(scope.androidContext())

    fun provideHelper(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): FileNameValidator = DefaultFileNameValidator()

    fun provideLogger(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): ConfigParser = GsonConfigParser()

    fun provideCrypto(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): MacCalculator = MacCalculator()

    /**
     * Each argument is resolved by its parameter type, and resolution throws if any type is not
     * declared.
     */
    fun provideReportManager(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): ConfigurationBundleStore = ConfigurationBundleStore(
        directoryProvider = scope.get(),
        fileWrapperFactory = scope.get(),
        configurationBundleSerializer = scope.get(),
        zipFileHandler = scope.get(),
        fileNameValidator = scope.get()
    )

    fun provideStartupActions(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): TransactionFactory {
        // The decorators are used in the order getAll returns them.
        val registries = scope.getAll<TransactionFactoryDecorator>()
        // Create factory chain in order
        var factory = TransactionFactoryImpl() as TransactionFactory
        // Register in order (first to last)
        registries.forEach { registry ->
            registry.attach(factory)
            // Each decorator wraps the previous link, so the last one becomes the outermost. For
            // example, with A and B, A wraps the impl, B wraps A, and B is returned. With no
            // decorators, the bare TransactionFactoryImpl is returned.
            factory = registry
        }
        return factory
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings in this shared
     * scope.
     */
    fun provideNetworkClient(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): SessionScope = SessionScope(CoroutineScope(SupervisorJob()))

    fun provideTimer(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): Timer = DefaultTimer()

    fun provideVersionInfo(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): VersionInfo = VersionInfo("19.1.10-txSDK")

    /**
     * When the flag is off, error() throws IllegalStateException, so any request for Environment
     * fails.
     */
    fun provideEnvironment(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): Environment = if (UTPAN_CLI.ENABLED) Environment.PROD else error("Environment not defined")

    fun provideSessionTracker(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): GatewayTransactionDataHandler = GatewayTransactionDataHandler()

    fun provideActivityProvider(
        activityProvider: ActivityProvider,
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): ActivityProvider = activityProvider

    fun provideTrackerSelector(
        tracking: Boolean,
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): SessionStore = if (tracking)
        /**
         * The tracking flag from createModule selects this variant. It runs on the IO dispatcher
         * with two dependencies resolved by type.
         */
        RealConnectionWarmUp(
            CoroutineScope(Dispatchers.IO),
            scope.get(),
            scope.get()
        )
    else
        NoOpConnectionWarmUp(scope.get())

    fun provideInitChain(
        scope: org.koin.core.scope.Scope,
        params: ParametersHolder,
    ): CardReaderViewModelFactory {
        // This uses the same chaining as provideStartupActions: each registry registers the
        // current factory and then becomes the next link.
        val registries = scope.getAll<CardReaderProviderRegistry>()
        // Create factory chain in order
        var factory: CardReaderViewModelFactory =  DefaultCardReaderViewModelFactory(scope.get(), scope.get(), scope.get())
        // Register in order (first to last)
        registries.forEach { registry ->
            registry.register(factory)
            factory = registry
        }
        return factory

    }

    /**
     * Declared as a single, so the logger and debug flag captured in createModule configure the
     * one shared instance.
     */
    fun provideBridge(logger: Logger, debuggable: Boolean, scope: Scope, params: ParametersHolder): LogContextFactory {
        val sdkLoggerBridge = LogContextFactory(logger, debuggable)
        return sdkLoggerBridge
        }
}
