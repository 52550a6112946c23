package app.reader3

import android.net.Uri
import app.configuration.ConfigFile
import app.resource.ResourceFactory
import codec.hex.toHex
import java.io.File
import java.security.MessageDigest

/**
 * Implements SignatureVerifier by the file's SHA-256 digest: the signature a bundle declares is the
 * digest of the file, in hex.
 */
internal class FileWrapperProvider(private val fileWrapperFactory: ResourceFactory) : SignatureVerifier {

    override fun verify(file: ConfigFile, directory: String): Boolean {
        val source = fileWrapperFactory.createUri(Uri.fromFile(File(directory, file.path)).toString())
        val digest = MessageDigest.getInstance("SHA-256").digest(source.readBytes())
        return digest.toHex().equals(file.signature, ignoreCase = true)
    }

    companion object
}
