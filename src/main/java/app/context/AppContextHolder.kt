package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class AppContextHolder {
    @Volatile
    var context: Context? = null
        private set

    private val listeners = CopyOnWriteArraySet<ContextListener>()

    /**
     * Add a listener that would be called immediately if the context is already available.
     */
    fun addListener(listener: ContextListener) {
        // A listener added after attachContext still gets the current context once, then every
        // later attach.
        context?.also {
            listener.onContextAttached(it)
        }
        listeners.add(listener)
    }

    /**
     * Listeners are not told when the context is cleared.
     */
    fun clearContext() {
        context = null
    }

    fun attachContext(context: Context) {
        this.context = context
        for(listener in listeners) {
            listener.onContextAttached(context)
        }
    }
}
