package app.resource

import codec.hex.CompressOutputStream
import java.io.InputStream

internal interface ResourceSource {
    val name: String

    fun readBytes(): ByteArray

    fun read(readFn: (InputStream) -> Unit)

    class ResourceSourceHelpers private constructor() {
        companion object {
            private fun copyStream(outputStream: CompressOutputStream, inputStream: InputStream) {
                var i: Int
                // Copies one byte at a time until read returns -1 at end of stream.
                while (inputStream.read().also { i = it } != -1) {
                    outputStream.write(i)
                }
            }

            fun readAllBytes(source: ResourceSource): ByteArray {
                val outputStream = CompressOutputStream()
                // Read failures are only printed, so the bytes copied so far are returned,
                // possibly none.
                try {
                    source.read { x -> copyStream(outputStream, x) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return outputStream.toByteArray()
            }
        }
    }
}
