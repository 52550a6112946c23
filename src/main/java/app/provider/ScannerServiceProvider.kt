package app.provider

import app.di4.SharedModule
import app.koin.KoinComponentBase
import app.scanner.ScannerService
import org.koin.core.component.get

/**
 * Hands out the SDK container's scanner service (app.di2.AppModule), built from every installed
 * scanner, from the container running at the time of the call.
 */
object ScannerServiceProvider : KoinComponentBase(SharedModule) {
    /**
     * Resolved on each call, so after a restart it returns the new container's service.
     */
    fun getScannersService(): ScannerService = get()
}
