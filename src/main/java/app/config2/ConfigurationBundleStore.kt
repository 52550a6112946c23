/*
 * Groups the collaborators needed to handle configuration bundles: a resource factory, a parser, a
 * zip handler, a file name validator and a signature verifier, plus a cache directory path.
 */
package app.config2

import app.reader3.FileWrapperProvider
import app.reader3.SignatureVerifier
import app.resource.CacheDirProvider
import app.resource.FileNameValidator
import app.resource.ResourceFactory
import app.resource.ZipFileHandler
import configuration.gson.ConfigParser

/**
 * When no verifier is passed, a FileWrapperProvider is built from the same fileWrapperFactory.
 */
class ConfigurationBundleStore internal constructor(
    directoryProvider: CacheDirProvider,
    internal val fileWrapperFactory: ResourceFactory,
    internal val configurationBundleSerializer: ConfigParser,
    internal val zipFileHandler: ZipFileHandler,
    internal val fileNameValidator: FileNameValidator,
    internal val signatureVerifier: SignatureVerifier = FileWrapperProvider(fileWrapperFactory)
) {
    /**
     * This is read once, at construction.
     */
    internal val directory = directoryProvider.cachePath
}
