package app.configuration

/**
 * How a bundle item's files are written.
 */
enum class FileFormat {
    /**
     * Describes an item's files as a whole, while FileType names each file's content.
     */
    JSON_FILE,
    XML_FILE,
    APPCAPKPAIR,
    FIRMWARE_FILE
}
