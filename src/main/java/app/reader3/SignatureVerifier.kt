package app.reader3

import app.configuration.ConfigFile

/**
 * Checks a file unpacked from a configuration bundle against the signature its declaration gives.
 */
interface SignatureVerifier {
    /**
     * directory is where the file was unpacked; true when its signature checks out.
     */
    fun verify(file: ConfigFile, directory: String): Boolean
}
