package app.config2

import app.resource.ResourceSource
import app.resource.Storage
import codec.hex.fromHex
import codec.hex.toHex
import java.security.MessageDigest
import java.util.Arrays

/**
 * Stores hash value for a given file, and enables to verify the file is the same by comparing
 * to the stored hash.
 */
class ConfigurationFileHashStore(private val storage: Storage) : FileIntegrityCheck {

    companion object {
        private const val READER_CONFIG_FILE_HASH = "ReaderConfigurationFileHash"
        private const val SHA256_ALG = "SHA-256"
    }

    override fun store(fileWrapper: ResourceSource) {
        // The SHA-256 digest is 32 bytes, stored as hex text under one fixed key, so each store
        // replaces the earlier hash.
        storage.putValue(READER_CONFIG_FILE_HASH, computeFileHash(fileWrapper).toHex())
    }

    override fun verify(fileWrapper: ResourceSource): Boolean {
        // With no stored hash, priorFileHash is null and Arrays.equals with the non-null current
        // digest returns false.
        val priorFileHash = storage.getValue(READER_CONFIG_FILE_HASH)?.fromHex()
        val currentFileHash = computeFileHash(fileWrapper)

        return Arrays.equals(priorFileHash, currentFileHash)
    }

    fun computeFileHash(fileWrapper: ResourceSource): ByteArray {
        // Reads the whole file into memory before hashing it.
        return MessageDigest.getInstance(SHA256_ALG).digest(fileWrapper.readBytes())
    }

}
