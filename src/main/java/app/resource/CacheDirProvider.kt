/*
 * Exposes the path of the context's cache directory as a string.
 */
package app.resource

import android.content.Context

internal class CacheDirProvider(private val context: Context) {
    val cachePath: String
        get() {
            return context.cacheDir.path
        }
}
