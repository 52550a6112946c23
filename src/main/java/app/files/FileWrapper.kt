package app.files

import android.content.Context

/**
 * A file the SDK caller hands in: an asset of the app or a content Uri, opened with
 * [resourceContext].
 */
sealed class FileWrapper(val resourceContext: Context, val resource: String) {
    class AssetResource(resourceContext: Context, resource: String) : FileWrapper(resourceContext, resource)

    /**
     * Here resource holds the content Uri as a string, opened through resourceContext.
     */
    class UriResource(resourceContext: Context, resource: String) : FileWrapper(resourceContext, resource)
}
