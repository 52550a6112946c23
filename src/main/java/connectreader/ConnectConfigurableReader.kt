package connectreader

import app.state.EnablementState
import reader.config.ConfigurableReader

/**
 * A connected reader and what its connect asked for: nothing more, or an enablement token.
 */
data class ConnectConfigurableReader(
    private val configurableReader: ConfigurableReader,
    private val enablementState: EnablementState,
) {
    /**
     * As a data class, equality and hashing cover both private fields.
     */
    fun enablementState(): EnablementState = enablementState

    fun configResult(): ConfigurableReader = configurableReader
}
