package app.config2

import app.resource.ResourceSource

/**
 * Remembers a file's content, to tell later whether the file is still the one stored.
 */
interface FileIntegrityCheck {
    fun store(fileWrapper: ResourceSource)

    /**
     * False once the content differs from what store last remembered.
     */
    fun verify(fileWrapper: ResourceSource): Boolean
}
