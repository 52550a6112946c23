/*
 * Pairs an enabled flag with a nullable Android Configuration, which can be set at construction or
 * later.
 */
package app.config3

import android.content.res.Configuration

class ConfigurationHolder(
    val enabled: Boolean
) {
    var configuration: Configuration? = null

    constructor(enabled: Boolean, newConfig: Configuration) : this(enabled) {
        configuration = newConfig
    }
}
