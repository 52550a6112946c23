package app.configuration

/**
 * What a bundle item updates on the reader: its firmware, or its EMV configuration.
 */
enum class ConfigurationType {
    /**
     * Each bundle item names exactly one of these.
     */
    FIRMWARE,
    EMV_CONFIGURATION
}
