package app.config2

import app.configuration.ReaderConfigurationBundle
import app.resource.ResourceSource
import java.io.File

/**
 * Installs a reader configuration bundle into the store's directory: unpacks the archive, reads the
 * declaration it carries and checks every declared file against its signature.
 */
internal class ConfigurationBundleInstaller(private val store: ConfigurationBundleStore) {

    /**
     * Fails with IllegalArgumentException for a declared file with a bad name or signature, and
     * with Gson's JsonParseException for a declaration it cannot read.
     */
    fun install(archive: ResourceSource, declarationName: String): ReaderConfigurationBundle {
        // Unpacking comes first so the declaration can be read from the directory; the validator
        // also screens names as entries are extracted.
        store.zipFileHandler.unzip(archive, store.directory, store.fileNameValidator)
        val bundle = store.configurationBundleSerializer.parse(File(store.directory, declarationName).readText())
        // Every file of every item is checked; the first bad one throws and leaves the unpacked
        // files in place.
        bundle.configurationBundleItems.flatMap { it.files }.forEach { file ->
            require(store.fileNameValidator.isValid(file.path)) { "Invalid file name in bundle: ${file.path}" }
            require(store.signatureVerifier.verify(file, store.directory)) { "Invalid signature: ${file.path}" }
        }
        return bundle
    }
}
