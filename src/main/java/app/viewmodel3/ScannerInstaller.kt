package app.viewmodel3

/**
 * Receives the [ScannerService.Factory] to register.
 */
fun interface ScannerInstaller {

    /**
     * Being a fun interface, it can be given as a lambda that takes the factory.
     */
    fun install(factory: ScannerService.Factory)
}
