package app.resource

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Unpacks configuration bundles.
 */
class ZipFileHandler {

    /**
     * Writes every file of the archive under the directory and returns their names. A name the
     * validator refuses stops the unpacking with an IllegalArgumentException.
     */
    fun unzip(archive: ResourceSource, directory: String, fileNameValidator: FileNameValidator): List<String> {
        val names = mutableListOf<String>()
        archive.read { input ->
            val zip = ZipInputStream(input)
            var entry = zip.nextEntry
            while (entry != null) {
                // Checked before the File is built, so a refused name is never written; files
                // written before it stay.
                require(fileNameValidator.isValid(entry.name)) { "Invalid file name in bundle: ${entry.name}" }
                val target = File(directory, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // An entry may arrive without its directory entry, so the parents are made
                    // here.
                    target.parentFile?.mkdirs()
                    // copyTo reads only the current entry; use closes the file, not the zip
                    // stream.
                    target.outputStream().use { zip.copyTo(it) }
                    // Directory entries are made but never listed in the result.
                    names += entry.name
                }
                entry = zip.nextEntry
            }
        }
        return names
    }
}
