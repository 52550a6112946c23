package app.error

/**
 * Thrown when the service is asked for before the ServiceLocator has started.
 */
class ServiceNotFoundException : IllegalStateException("Service not found")
