package app.files

import android.content.Context

/**
 * A file the SDK reads, given by the app: an asset of the app, or a content URI.
 */
sealed class FileWrapper(val resourceContext: Context, val resource: String) {
    class AssetResource(resourceContext: Context, resource: String) : FileWrapper(resourceContext, resource)
    class UriResource(resourceContext: Context, resource: String) : FileWrapper(resourceContext, resource)
}
