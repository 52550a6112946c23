/*
 * A readable resource lends an open stream to a callback through read, and returns all of its
 * content through readBytes. The helper builds readBytes on top of read: it passes a callback that
 * copies the stream into an in-memory buffer, then returns that buffer.
 */
package app.resource

import java.io.ByteArrayOutputStream
import java.io.InputStream

interface ResourceSource {
    val name: String

    fun readBytes(): ByteArray

    fun read(readFn: (InputStream) -> Unit)

    class ResourceSourceHelpers private constructor() {
        companion object {
            private fun copyStream(outputStream: ByteArrayOutputStream, inputStream: InputStream) {
                var i: Int
                // read() returns -1 at end of stream and otherwise returns one byte as 0 to 255.
                while (inputStream.read().also { i = it } != -1) {
                    outputStream.write(i)
                }
            }

            fun readAllBytes(source: ResourceSource): ByteArray {
                val outputStream = ByteArrayOutputStream()
                // Read failures are printed and rethrown, so callers never receive
                // partial or empty bytes from a failed read.
                try {
                    source.read { x -> copyStream(outputStream, x) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
                return outputStream.toByteArray()
            }
        }
    }
}
