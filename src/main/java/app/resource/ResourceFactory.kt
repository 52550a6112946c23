/*
 * Builds ResourceSource instances on the stored context, for a bundled asset or a content URI.
 */
package app.resource

import android.content.Context

internal class ResourceFactory(private val context: Context) {
    fun createAsset(name: String): ResourceSource {
        return AssetResource(context, name)
    }

    fun createUri(path: String): ResourceSource {
        return UriResource(path, context)
    }
}
