/*
 * Keeps one ServiceComponent in a ComponentHolder that uses createComponent as its factory, and
 * clear and reset forward to the holder. The component's three dependencies are Koin injections,
 * and each one is looked up on its first read, not when the component is built.
 */
package app.di5

import app.di4.SharedModule
import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import app.logging.LogContextFactory
import printers.config.PrinterConfig
import app.service.ServiceDependency
import org.koin.core.component.inject

/**
 * Holds the [ServiceComponent], which is created on demand by [holder].
 */
object ServiceLocator {
    val holder: ComponentHolder<ServiceComponent> = ComponentHolder<ServiceComponent> {
        this.createComponent()
    }

    private fun createComponent(): ServiceComponent {
        return ServiceComponent()
    }

    fun clear() {
        holder.create()
    }

    fun reset() {
        holder.reset()
    }

    /**
     * Component whose dependencies are resolved lazily through Koin.
     */
    class ServiceComponent : KoinComponentBase(SharedModule) {
        /**
         * Each Lazy resolves from Koin on its first value read, so a missing definition fails
         * there and not at construction.
         */
        val firstDependency: Lazy<PrinterConfig> = inject<PrinterConfig>()
        val secondDependency: Lazy<LogContextFactory> = inject<LogContextFactory>()
        val thirdDependency: Lazy<ServiceDependency> = inject<ServiceDependency>()
    }
}
