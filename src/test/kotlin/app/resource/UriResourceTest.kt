/*
 * Checks that ResourceFactory.createUri reads a content URI through the content resolver and
 * closes the stream both after a full read and when the reading block throws. The shadow resolver
 * serves a 3000-byte stream whose close() sets the closed flag.
 */
package app.resource

import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class UriResourceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val uri = "content://files/reader_config.json"
    /**
     * Values cycle through 0 to 250, so a short, repeated or reordered read changes the array.
     */
    private val bytes = ByteArray(3000) { (it % 251).toByte() }
    private var closed = false

    init {
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse(uri)) {
            object : ByteArrayInputStream(bytes) {
                override fun close() { closed = true }
            }
        }
    }

    @Test
    fun readsAllTheBytesOfTheContentUriAndClosesIt() {
        assertArrayEquals(bytes, ResourceFactory(context).createUri(uri).readBytes())
        assertTrue(closed)
    }

    @Test
    fun theStreamIsClosedWhenTheReaderFails() {
        assertThrows(IllegalStateException::class.java) {
            // error() throws IllegalStateException, which must leave read unchanged and still
            // close the stream.
            ResourceFactory(context).createUri(uri).read { error("parse failed") }
        }
        assertTrue(closed)
    }
}
