package app.context

import android.content.Context

/**
 * Told of each context attached to an [AppContextHolder].
 */
fun interface ContextListener {
    /**
     * Called once per attached context, so a listener may see several.
     */
    fun onContextAttached(context: Context)
}
