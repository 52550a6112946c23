/*
 * Reads the content behind a URI string through the context's ContentResolver, and the same string
 * also serves as the name.
 */
package app.resource

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

internal class UriResource(private val uri: String, private val context: Context) : ResourceSource {
    override val name: String
        get() {
            return uri
        }

    override fun readBytes(): ByteArray {
        return ResourceSource.ResourceSourceHelpers.readAllBytes(this)
    }

    override fun read(readFn: (InputStream) -> Unit) {
        getInputStream().use(readFn)
    }

    @Throws(FileNotFoundException::class)
    fun getInputStream(): InputStream {
        // A null stream from openInputStream becomes a RuntimeException, so callers always receive
        // either a stream or an exception.
        return context.contentResolver.openInputStream(Uri.parse(name))
            ?: throw RuntimeException("InputStream null")
    }
}
