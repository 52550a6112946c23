/*
 * Tracks one connection to a DeviceServiceClient through a ServiceBinder and passes connect and
 * disconnect events on to registered listeners. The binder is bound once at construction. connect
 * then asks the binder whether it is available and waits for the binder callback, or, if already
 * connected, replays onConnected with the cached service. connected and service change only inside
 * notifyConnected and notifyDisconnected, so they are always set or cleared together.
 */
package app.card.reader

import device.service.DeviceServiceClient

class ServiceConnection2(private val binder: ServiceBinder<DeviceServiceClient>) {
    interface Listener {
        fun onDisconnected()
        fun onConnected(service: DeviceServiceClient)
    }

    private var service: DeviceServiceClient? = null
    private var connected: Boolean = false
    /** Set while the binding that [tryConnect] starts is active. */
    private var bound: Boolean = false

    private val binderListener = object : ServiceBinder.Callback<DeviceServiceClient> {
        override fun onDisconnected() {
            // A disconnect that disconnect() or a failed connect() has already reported is not
            // reported again.
            if (this@ServiceConnection2.connected) {
                this@ServiceConnection2.notifyDisconnected()
            }
        }

        override fun onConnected(service: DeviceServiceClient) {
            this@ServiceConnection2.notifyConnected(service)
        }
    }

    private val listeners: ArrayList<Listener> = ArrayList()

    /**
     * Kotlin runs initialisers in declaration order, so this runs after binderListener and
     * listeners exist; moved above them, bind would receive an uninitialised callback.
     */
    init {
        this.binder.bind(this.binderListener)
    }

    private fun tryConnect(): Boolean {
        if (!this.connected) {
            // An unavailable binder makes connect report onDisconnected at once; otherwise the
            // result arrives later through binderListener.onConnected.
            this.bound = this.binder.isAvailable()
            return this.bound
        } else {
            val service = this.service
            if (service != null) {
                this.notifyConnected(service)
                return true
            }
            return false
        }
    }

    fun connect() {
        if (!this.tryConnect()) {
            this.notifyDisconnected()
        }
    }

    /**
     * Listeners always get onDisconnected, even when already disconnected; unbind runs whenever
     * a bind is active.
     */
    fun disconnect() {
        if (this.bound) {
            this.binder.unbind()
            this.bound = false
        }
        this.notifyDisconnected()
    }

    val isConnected: Boolean
        get() = this.connected

    fun addListener(listener: Listener) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        this.listeners.remove(listener)
    }

    private fun notifyDisconnected() {
        this.connected = false
        this.service = null
        // Iterates over a copy so that a listener may remove itself inside its callback, as the
        // SmartPosPrinter listeners do.
        val listeners = ArrayList(this.listeners)
        for (listener in listeners) {
            listener.onDisconnected()
        }
    }

    private fun notifyConnected(service: DeviceServiceClient) {
        this.connected = true
        this.service = service
        val iterator: Iterator<*> = ArrayList(this.listeners).iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next() as Listener
            listener.onConnected(service)
        }
    }
}
