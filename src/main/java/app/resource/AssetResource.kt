/*
 * Reads a named asset from the app's bundled assets.
 */
package app.resource

import android.content.Context
import android.content.ContextWrapper
import java.io.IOException
import java.io.InputStream

internal class AssetResource(private val context: Context, override val name: String) : ResourceSource {
    override fun readBytes(): ByteArray = ResourceSource.ResourceSourceHelpers.readAllBytes(this)

    override fun read(readFn: (InputStream) -> Unit) {
        // use closes the stream after readFn returns or throws.
        inputStream.use(readFn)
    }

    /**
     * Each read opens a fresh stream, and a missing asset name throws IOException.
     */
    val inputStream: InputStream
        @Throws(IOException::class)
        get() {
            return ContextWrapper(context).assets.open(name)
        }
}
