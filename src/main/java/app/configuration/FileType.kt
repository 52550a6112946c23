package app.configuration

/**
 * What one file of a bundle item holds.
 */
enum class FileType {
    JSON_FULL,
    XML_FULL,
    EMV_CONFIG,
    CA_KEYS,
    /**
     * FIRMWARE_ASC and FIRMWARE_BIN are separate files of one firmware item.
     */
    FIRMWARE_ASC,
    FIRMWARE_BIN
}
