/*
 * Deletes a file given relative to the parent of the app's files directory.
 */
package app.resource

import android.content.Context
import java.io.File

internal class FileDeleter : FileRemover {
    override fun deleteFile(context: Context, fullFilePath: String) {
        // A missing file is skipped without any error.
        val file = File(context.filesDir.parent, fullFilePath)
        if (file.exists()) {
            file.delete()
        }
    }
}
