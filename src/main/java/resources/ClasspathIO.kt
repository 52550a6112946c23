/*
 * Reads a classpath resource as a list of lines through this class's class loader and turns read
 * failures into RuntimeException.
 */
package resources

import java.io.IOException
import java.io.InputStream

object ClasspathIO {

    private fun openResource(fileName: String): InputStream {
        return ClasspathIO::class.java.classLoader.getResourceAsStream(fileName)
    }

    /**
     * use closes the stream even when readLines throws; only IOException is wrapped, with the file
     * name in the message.
     */
    fun readLinesOrThrow(fileName: String): List<String> =
        try {
            openResource(fileName).use { `in` ->
                `in`.bufferedReader().readLines()
            }
        } catch (e: IOException) {
            throw RuntimeException("Failed to read $fileName", e)
        }

}
