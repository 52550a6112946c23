package app.factory

/**
 * Thrown when the scan service is asked for before the SDK has been initialized (or after it was
 * shut down).
 */
class ScanServiceFactory : IllegalStateException("Scan service not initialized")
