package app.reader3

import app.resource.ResourceFactory

/**
 * Implements SignatureVerifier but adds no members here, so the interface must need none.
 */
internal class FileWrapperProvider(private val fileWrapperFactory: ResourceFactory) : SignatureVerifier {

    companion object
}
