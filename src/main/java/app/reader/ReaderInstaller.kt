package app.reader

import app.reader2.ReaderService

/**
 * A reader family registers its hardware reader factory with the reader service being built.
 */
interface ReaderInstaller {
    /**
     * Only registers through the builder; the reader service is not built yet.
     */
    fun install(builder: ReaderService.ReaderServiceBuilder)
}
