/*
 * Carries an enabled flag and a mutable, nullable Android Configuration, which can be given at
 * construction.
 */
package app.config3

import android.content.res.Configuration

class ConfigurationState (
    val enabled: Boolean
) {
    var configuration: Configuration? = null

    constructor(enabled: Boolean, newConfig: Configuration) : this(enabled) {
        configuration = newConfig
    }
}
