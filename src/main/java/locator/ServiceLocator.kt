package locator

import app.di.ServiceContext
import app.error.ServiceNotFoundException
import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import app.service.NullService
import app.service.Service
import org.koin.core.component.inject

/**
 * The ServiceLocator object is responsible for managing the services of the application.
 */
object ServiceLocator {

    /**
     * Exists only to get Koin injection from ServiceContext; the Service is resolved lazily on
     * first access.
     */
    private class ServiceEntry : KoinComponentBase(ServiceContext) {
        val service: Service by inject()
    }

    /**
     * Retrieves the service from the ServiceEntry object.
     *
     * @param it The ServiceEntry object.
     * @return The Service retrieved from the ServiceEntry object.
     */
    private fun unwrapService(it: ServiceEntry) = it.service

    /**
     * A ComponentHolder for managing the ServiceEntry objects.
     */
    private val holder = ComponentHolder(ServiceNotFoundException()) { ServiceEntry() }

    /**
     * Returns a Service object. If a Service object is not found, returns a NullService object.
     *
     * @return The Service object or NullService object.
     */
    fun getService(): Service = try {
        // The injected Service is resolved from ServiceContext through the holder; before start()
        // the holder throws ServiceNotFoundException.
        holder.use { unwrapService(it) }
    } catch (e: ServiceNotFoundException) {
        // A missing service yields a NullService instead of an exception, so callers never receive
        // null; other exceptions still propagate.
        NullService()
    }

    /**
     * Starts the service by creating the holder component.
     */
    fun start() = holder.create()

    /**
     * Stops the service by resetting the holder component.
     */
    fun stop() = holder.reset()
}
