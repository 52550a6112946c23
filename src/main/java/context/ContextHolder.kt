package context

import android.content.Context

/**
 * Convenient ContextProvider that holds a Context instance
 *
 * When you dont have access to a proper context provider you can
 * use this class to give access to a context instance as a provider using
 * [ContextHolder.context] for it.
 */
class ContextHolder(val context: Context) : ContextProvider
