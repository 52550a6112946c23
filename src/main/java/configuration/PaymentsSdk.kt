/*
 * Starts and stops the payments SDK as a process-wide singleton. initialize refuses to run while
 * SharedModule holds a scope, then resets transaction, scan, service-locator, session and
 * client-identifier state. It gathers Koin modules built from the configuration plus the feature
 * modules, lets each reader and plugin installer edit that list, and starts Koin with it. shutdown
 * notifies the stored reader installers first and stops SharedModule last.
 */
package configuration

import app.di.ScanModule
import app.di4.AppModule
import app.di4.DependencyModules
import app.di4.SharedModule
import app.di5.ServiceLocator
import app.payments.errors.PaymentsAlreadyInitializedException
import app.prefs.PreferencesModule
import app.reader.di.ReaderDiModule
import com.ixvaza.payments.transaction.core.koinDI.ServiceGeneratorModule
import core.CoreModule
import features.FeatureModules
import identity.clientIdentifierGenerator
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level
import payment.PaymentTransactionManager
import app.modules2.KoinPlugin
import session.Sessions
import app.di6.SwipePinModule as TransactionModule

object PaymentsSdk {

    /**
     * Kept from the last initialize so that shutdown can call onFinished on the same installers;
     * it is null before the first initialize.
     */
    private var readerInstallers: Set<KoinPlugin>? = null
    fun initialize(paymentsConfiguration: PaymentsConfiguration) {
        // A non-null scope is taken as a live earlier start, so a repeat call throws before
        // touching any state.
        if (SharedModule.scope != null) throw PaymentsAlreadyInitializedException()

        PaymentTransactionManager.onStart()
        ScanModule.loadModules()
        ServiceLocator.clear()
        Sessions.initialize()
        clientIdentifierGenerator.initialize(paymentsConfiguration.context)

        val koinModules = mutableListOf(
            DependencyModules.createModule(
                paymentsConfiguration.activityProvider,
                paymentsConfiguration.paymentsLoggerConfiguration.logger,
                paymentsConfiguration.paymentsLoggerConfiguration.maskSensitiveData,
                paymentsConfiguration.apiConfiguration.shouldWarmUpConnection
            ),
            ServiceGeneratorModule.createApiModule(
                logEnabled = paymentsConfiguration.enabled,
                apiConfiguration = paymentsConfiguration.apiConfiguration
            ),
            AppModule.koinModule,
            TransactionModule.createModule(paymentsConfiguration.swipePinDecider),
            CoreModule.getModule(),
            PreferencesModule.module(),
            app.di2.AppModule.module,
            ReaderDiModule.module
        ).apply {
            addAll(FeatureModules.getModules())
            // Installers receive the mutable list itself, so they can add or remove modules;
            // reader installers run before plugin installers, so plugins see the readers' changes.
            paymentsConfiguration.readerInstallers.forEach { it.onModulesChanged(this) }

            paymentsConfiguration.pluginInstallers.forEach { it.onModulesChanged(this) }
        }

        SharedModule.start {
            // Use Koin Logger
            androidLogger(Level.ERROR)
            // Use Koin Android Context
            androidContext(paymentsConfiguration.context)
            // Load modules
            modules(koinModules)
        }

        // Recorded only after Koin starts, so a start that throws does not record these
        // installers.
        readerInstallers = paymentsConfiguration.readerInstallers
    }

    fun shutdown() {
        // Notification is skipped when no installers were ever recorded.
        readerInstallers?.forEach { it.onFinished() }
        PaymentTransactionManager.onStop()
        ScanModule.unloadModules()
        ServiceLocator.reset()
        Sessions.release()
        SharedModule.stop()
    }
}
