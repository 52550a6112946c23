package app.configuration

import app.reader.info.ReaderModel

/**
 * The reader a bundle item is meant for: its model and hardware version.
 */
data class ConfigurationRequirements(
    val hardwareVersion: String,
    val readerModel: ReaderModel,
)
