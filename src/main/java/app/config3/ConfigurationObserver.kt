/*
 * Lets callers register and unregister callbacks that receive ConfigurationHolder values.
 */
package app.config3

import callback.Callback

interface ConfigurationObserver{

    fun addConfigurationListener(listener: Callback<ConfigurationHolder>)

    fun removeConfigurationListener(listener : Callback<ConfigurationHolder>)
}
