/*
 * Abstracts binding to a service of type T, reporting connection and disconnection through a
 * Callback.
 */
package app.card.reader

interface ServiceBinder<T> {

    interface Callback<T> {

        fun onDisconnected()

        fun onConnected(service: T)

    }

    fun bind(callback: Callback<T>)

    fun unbind()

    fun isAvailable(): Boolean

}
