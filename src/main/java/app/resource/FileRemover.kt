package app.resource

import android.content.Context

/**
 * Deletes an app-private file given by its path under the app's data directory.
 */
interface FileRemover {
    fun deleteFile(context: Context, fullFilePath: String)
}
