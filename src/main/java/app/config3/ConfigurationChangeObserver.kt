/*
 * Lets callers register and unregister callbacks that receive ConfigurationState updates.
 */
package app.config3

import callback.Callback

interface ConfigurationChangeObserver{

    fun addChangeListener(listener: Callback<ConfigurationState>)

    fun removeChangeListener(listener: Callback<ConfigurationState>)
}
